/*
 * Runs a two-step fund settlement to a chosen bank, with both steps sent to AEPS1Service.ashx.
 * onCreate loads the agent's bank list into one spinner, fills a payment-mode spinner, maps each
 * mode label to its id, and wires the submit button. The button checks the form and stores the
 * amount, mode and id in fields. It then sends a method "8" request through fetchSettlementCharge.
 * A successful reply shows the returned charge in a confirmation dialog. Confirming it switches
 * method to "9" and calls submitSettlement, which posts through postSettlement. The method, bank
 * and amount fields carry state between these steps, so the second request reuses what the button
 * press stored.
 */
package com.nornenix;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.ActionBar;

import c.c.a.a.c_2;

import com.nornenix.adapter.BankSpinnerAdapter;
import com.nornenix.adapter.StatusSpinnerAdapter;
import com.nornenix.model.AppConfig;
import com.nornenix.model.BankItem;
import com.nornenix.network.ResponseCallback;

import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends MainActivity for the showPleaseWait, dismissProgress, showAlert and callWebService
 * helpers that the code below calls.
 */
public final class NPAepsFundsettlemnt extends MainActivity {
    /**
     * Filled by parseBankList. When the reply carries an array, index 0 is a "Select" placeholder
     * with id 0.
     */
    private ArrayList<BankItem> Bank;
    private BankSpinnerAdapter bankAdapter;
    private HashMap<String, String> paymentModeMap;
    /**
     * Set by the bank spinner's selection listener. A value of 0 means no real bank is chosen, and
     * the submit button then stops with an alert.
     */
    private int bankId;
    private String bankName3 = "";
    /**
     * Sent both in the JSON payload and in the query string. The button and the successful
     * second-step reply set it to "8", the dialog's confirm action sets it to "9", and both
     * response handlers branch on it.
     */
    private String method = "8";
    /**
     * amount3, paymentId and paymentMode are captured on each button press. The confirmation text
     * and submitSettlement read them later.
     */
    private String amount3;
    private String paymentId;
    private String paymentMode;
    /**
     * Views looked up by id, created on first use by findViewCached.
     */
    private HashMap viewCache;

    /**
     * query is appended to the URL, and cData is the same encoded payload sent as the body.
     * A progress dialog is shown until a response or an error arrives.
     */
    private final void fetchSettlementCharge(final String query, final String cData) {
        showPleaseWait(this);
        // The caller builds both query and cData. postSettlement uses the same base URL and body
        // shape.
        c.b.c.a_2.j request = c.b.a_2.b(AppConfig.getBaseUrl() + "AEPS1Service.ashx?" + query);
        request.x(c.b.c.e_2.MEDIUM);
        request.v("application/text");
        request.s(cData);
        request.u().p(new c.b.g.p() {
            @Override
            public void a(c.b.e.a_2 error) {
                NPAepsFundsettlemnt.this.dismissProgress();
                MainActivity activity = NPAepsFundsettlemnt.this;
                activity.showAlert(activity, "Anerror" + error.c().toString(), R.drawable.nperror);
            }

            @Override
            public void b(String sRresponse) {
                try {
                    // Any reply containing a brace is parsed as JSON. If it is not valid JSON, the
                    // constructor throws and rethrow passes the exception on unchecked.
                    if (sRresponse.contains("{")) {
                        NPAepsFundsettlemnt.this.dismissProgress();
                        JSONObject jsonobject = new JSONObject(sRresponse);
                        // A reply with no Success key closes the progress dialog but shows
                        // nothing.
                        if (jsonobject.has("Success")) {
                            // A JSON null reads back from getString as the text "null", so that
                            // string means no value. The charge dialog appears only while method
                            // is still "8".
                            if (NPAepsFundsettlemnt.this.getMethod().equals("8")
                                    && !jsonobject.getString("Success").equals("null")) {
                                // trimIndent drops the blank first and last lines and the smallest
                                // indent the lines share, so each "Label : value" line lines up at
                                // the left.
                                String strBuilder = StringsKt.trimIndent(new StringBuilder().append("\n             Transaction Confirmation\n            Transaction Mode : ").append(NPAepsFundsettlemnt.this.getPaymentMode()).append("\n            Bank Name : ").append(NPAepsFundsettlemnt.this.getBankName3()).append("\n             Amount : ").append(NPAepsFundsettlemnt.this.getAmount3()).append("\n              Charge : ").append(jsonobject.getString("Success")).append("\n            ").toString());
                                c_2 dialog = new c_2(NPAepsFundsettlemnt.this);
                                dialog.l(R.string.app_name);
                                dialog.k(strBuilder);
                                dialog.h(R.color.dialogInfoBackgroundColor);
                                dialog.j(R.drawable.ic_dialog_info, R.color.white);
                                dialog.g(true);
                                dialog.u(NPAepsFundsettlemnt.this.getString(R.string.dialog_yes_button));
                                dialog.w(R.color.dialogInfoBackgroundColor);
                                dialog.v(R.color.white);
                                dialog.q(NPAepsFundsettlemnt.this.getString(R.string.dialog_no_button));
                                dialog.s(R.color.dialogInfoBackgroundColor);
                                dialog.r(R.color.white);
                                // The confirm action switches method to "9" before submitting, so
                                // both the payload and postSettlement's handler see the second
                                // step.
                                dialog.t(new c.c.a.a.j.a_2() {
                                    @Override
                                    public void a() {
                                        NPAepsFundsettlemnt.this.setMethod("9");
                                        submitSettlement(getAmount3(), getPaymentId(), getBankId());
                                    }
                                });
                                // The dialog's other listener does nothing.
                                dialog.p(new NoOpDialogListener());
                                dialog.n();
                            } else if (!jsonobject.getString("Error").equals("null")) {
                                MainActivity activity = NPAepsFundsettlemnt.this;
                                activity.showAlert(activity, jsonobject.getString("Error"), R.drawable.nperror);
                            }
                        }
                    } else {
                        // Plain text (an error page or message) is shown as the error.
                        NPAepsFundsettlemnt.this.dismissProgress();
                        MainActivity activity = NPAepsFundsettlemnt.this;
                        activity.showAlert(activity, sRresponse, R.drawable.nperror);
                    }
                } catch (Throwable th) {
                    throw rethrow(th);
                }
            }

            // Casting to the inferred type parameter lets a checked exception such as
            // JSONException leave b() without being declared. The method always throws and never
            // returns.
            @SuppressWarnings("unchecked")
            private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
                throw (T) thrown;
            }
        });
    }

    /**
     * Builds the second-step payload from the current method and the stored fields. BKID is taken
     * from the bankId field, which the bank spinner keeps current.
     */
    private final void submitSettlement(String amount, String paymentId, int selectedBankId) {
        JSONObject jsonRequestDataObj = new JSONObject();
        try {
            jsonRequestDataObj.put("SSNID", AppConfig.getSessionId());
            jsonRequestDataObj.put("ASKEY", AppConfig.getAccessKey());
            jsonRequestDataObj.put("Method", method);
            jsonRequestDataObj.put("BKID", bankId);
            jsonRequestDataObj.put("SAMT", amount);
            jsonRequestDataObj.put("TRMD", paymentId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The JSON is Base64-encoded and sent twice: in the CData query parameter (percent-encoded)
        // and as the request body. Example query: "&Method=9&CData=" followed by the encoded text.
        String requestData = jsonRequestDataObj.toString();
        String cData = base64Encode(requestData);
        String query = "&Method=" + method + "&CData=" + Uri.encode(cData);
        postSettlement(query, cData);
    }

    /**
     * Request setup matches fetchSettlementCharge; only the handling of a JSON reply differs.
     */
    private final void postSettlement(String query, String cData) {
        showPleaseWait(this);
        c.b.c.a_2.j request = c.b.a_2.b(AppConfig.getBaseUrl() + "AEPS1Service.ashx?" + query);
        request.x(c.b.c.e_2.MEDIUM);
        request.v("application/text");
        request.s(cData);
        request.u().p(new c.b.g.p() {
            @Override
            public void a(c.b.e.a_2 error) {
                NPAepsFundsettlemnt.this.dismissProgress();
                MainActivity activity = NPAepsFundsettlemnt.this;
                activity.showAlert(activity, "Anerror" + error.c().toString(), R.drawable.nperror);
            }

            @Override
            public void b(String sRresponse) {
                try {
                    if (sRresponse.contains("{")) {
                        NPAepsFundsettlemnt.this.dismissProgress();
                        JSONObject jsonobject = new JSONObject(sRresponse);
                        // With no Success key, nothing is shown after the progress dialog closes.
                        if (jsonobject.has("Success")) {
                            // Method is reset to "8" here, and by the next press of the button.
                            if (NPAepsFundsettlemnt.this.getMethod().equals("9")) {
                                // A non-"null" Success clears the amount, account and payment-mode
                                // fields without showing any message. The return skips the Error
                                // check below.
                                if (!jsonobject.getString("Success").equals("null")) {
                                    // The next submission starts again with the charge enquiry
                                    NPAepsFundsettlemnt.this.setMethod("8");
                                    ((EditText) NPAepsFundsettlemnt.this.findViewCached(R.id.edt_npsettamt)).setText("");
                                    ((EditText) NPAepsFundsettlemnt.this.findViewCached(R.id.edt_npaccountno)).setText("");
                                    ((Spinner) NPAepsFundsettlemnt.this.findViewCached(R.id.sp_nppaymentmode)).setSelection(0);
                                    return;
                                }
                            }
                            // This runs when method is not "9" or Success is "null". If the Error
                            // key is missing, getString throws and the exception is rethrown.
                            if (!jsonobject.getString("Error").equals("null")) {
                                MainActivity activity = NPAepsFundsettlemnt.this;
                                activity.showAlert(activity, jsonobject.getString("Error"), R.drawable.nperror);
                            }
                        }
                    } else {
                        // Plain text (an error page or message) is shown as the error.
                        NPAepsFundsettlemnt.this.dismissProgress();
                        MainActivity activity = NPAepsFundsettlemnt.this;
                        activity.showAlert(activity, sRresponse, R.drawable.nperror);
                    }
                } catch (Throwable th) {
                    throw rethrow(th);
                }
            }

            // Same unchecked rethrow as the one in fetchSettlementCharge.
            @SuppressWarnings("unchecked")
            private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
                throw (T) thrown;
            }
        });
    }

    /**
     * Handles the bank-list reply. An STCODE of 0 means STMSG holds either one bank object or an
     * array of them. Any other code shows STMSG as an error alert.
     */
    private final void parseBankList(JSONObject jSONObject) {
        try {
            if (jSONObject.getInt("STCODE") == 0) {
                Bank = new ArrayList<>();
                Object obj = jSONObject.get("STMSG");
                JSONObject detail;
                BankItem bnk;
                if (obj instanceof JSONArray) {
                    JSONArray array = jSONObject.getJSONArray("STMSG");
                    int i = 0;
                    // The do-while runs its body once before checking the length. An empty array
                    // therefore makes getJSONObject(0) throw, the catch below logs it, and no
                    // adapter is set.
                    do {
                        // The placeholder is added only before the first entry. For example, an
                        // array of two banks gives three items: Select (0), then both banks.
                        if (i == 0) {
                            bnk = new BankItem();
                            bnk.setBankId(0);
                            bnk.setBankName("Select");
                            Bank.add(bnk);
                        }
                        detail = array.getJSONObject(i);
                        bnk = new BankItem();
                        bnk.setBankId(detail.getInt("BKID"));
                        String string = detail.getString("BKNM");
                        bnk.setBankName(string);
                        Bank.add(bnk);
                        i++;
                    } while (i < array.length());
                } else if (obj instanceof JSONObject) {
                    detail = jSONObject.getJSONObject("STMSG");
                    bnk = new BankItem();
                    bnk.setBankId(detail.getInt("BKID"));
                    String string = detail.getString("BKNM");
                    bnk.setBankName(string);
                    Bank.add(bnk);
                }
                if (Bank != null) {
                    // The adapter is also kept in bankAdapter, which the selection listener reads
                    // to map a position back to a BankItem.
                    BankSpinnerAdapter bankSpinnerAdapter = new BankSpinnerAdapter(this, R.layout.np_listview_raw, Bank);
                    bankAdapter = bankSpinnerAdapter;
                    ((Spinner) findViewCached(R.id.sp_npbanklist)).setAdapter(bankAdapter);
                    return;
                }
                return;
            }
            showAlert(this, jSONObject.getString("STMSG"), R.drawable.nperror);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the cache on first use, then returns a stored view or looks the id up and stores the
     * result. A null result is stored too, but get returns null for it, so that id is looked up
     * again on every call.
     */
    public View findViewCached(int id) {
        if (viewCache == null) {
            viewCache = new HashMap();
        }
        View view = (View) viewCache.get(Integer.valueOf(id));
        if (view != null) {
            return view;
        }
        view = findViewById(id);
        viewCache.put(Integer.valueOf(id), view);
        return view;
    }

    /**
     * Base64.DEFAULT wraps the output into lines of 76 characters and ends it
     * with a newline.
     */
    public final String base64Encode(String str) {
        // The string is turned into UTF-8 bytes before encoding, so a non-ASCII character
        // contributes more than one byte to the output.
        byte[] bytes = str.getBytes(Charsets.UTF_8);
        return Base64.encodeToString(bytes, Base64.DEFAULT);
    }

    public final int getBankId() {
        return bankId;
    }

    public final String getBankName3() {
        return bankName3;
    }

    public final HashMap<String, String> getPaymentModeMap() {
        return paymentModeMap;
    }

    public final String getMethod() {
        return method;
    }

    public final BankSpinnerAdapter getBankAdapter() {
        return bankAdapter;
    }

    public final String getAmount3() {
        return amount3;
    }

    public final String getPaymentId() {
        return paymentId;
    }

    public final String getPaymentMode() {
        return paymentMode;
    }

    public final void setBankId(int i) {
        bankId = i;
    }

    public final void setBankName3(String str) {
        bankName3 = str;
    }

    /**
     * The button and both response paths call this to move between "8" and "9".
     */
    public final void setMethod(String str) {
        method = str;
    }

    @Override
    public void onBackPressed() {
        // After the default back handling, starts NPHomePage and overrides the transition
        // animation.
        super.onBackPressed();
        startActivity(new Intent(this, NPHomePage.class));
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_npaepssettlement);
        // The action-bar colour comes from AppConfig.getColour. It must be a colour string that
        // Color.parseColor accepts, or parseColor throws.
        ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor(AppConfig.getColour()));
        ActionBar supportActionBar = getSupportActionBar();
        supportActionBar.setBackgroundDrawable(colorDrawable);
        paymentModeMap = new HashMap<>();
        String[] nppaymentmode = getResources().getStringArray(R.array.np_paymentmode);
        String[] nppaymentID = getResources().getStringArray(R.array.np_paymentid);
        // The spinner gets its own copy of the mode labels, separate from the resource array.
        ArrayList arrayList = new ArrayList<>(Arrays.asList((String[]) Arrays.copyOf(nppaymentmode, nppaymentmode.length)));
        try {
            // The bank list loads asynchronously and its reply goes to parseBankList. A failure to
            // start the call is only logged.
            callWebService("<REQTYPE>NPWAGABL</REQTYPE>", "NPWA_GetAgentBankList", "AppService.asmx", this, new ResponseCallback() {
                @Override
                public void onResponse(JSONObject jsonObject) {
                    parseBankList(jsonObject);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Pairs each payment-mode label with the id at the same index, so the third label maps to
        // the third id. np_paymentid needs at least as many entries as the labels, or this loop
        // throws ArrayIndexOutOfBoundsException.
        int length = nppaymentmode.length;
        int i = 0;
        while (i < length) {
            HashMap<String, String> hashMap = paymentModeMap;
            String str = nppaymentmode[i];
            String str2 = nppaymentID[i];
            hashMap.put(str, str2);
            i++;
        }
        StatusSpinnerAdapter statusSpinnerAdapter = new StatusSpinnerAdapter(this, R.layout.np_listview_raw, R.id.desc, arrayList);
        Spinner spinner = (Spinner) findViewCached(R.id.sp_nppaymentmode);
        spinner.setAdapter(statusSpinnerAdapter);
        ((Spinner) findViewCached(R.id.sp_npbanklist)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View selectedItemView, int position, long id) {
                ArrayAdapter bankAdapter = NPAepsFundsettlemnt.this.getBankAdapter();
                Object item = bankAdapter.getItem(position);
                BankItem bnk = (BankItem) item;
                NPAepsFundsettlemnt.this.setBankName3(bnk.getBankName());
                NPAepsFundsettlemnt.this.setBankId(bnk.getBankId());
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        ((Button) findViewCached(R.id.btn_fundnpsettsumbit)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                NPAepsFundsettlemnt npAepsFundsettlemnt = NPAepsFundsettlemnt.this;
                EditText edt_npsettamt = (EditText) NPAepsFundsettlemnt.this.findViewCached(R.id.edt_npsettamt);
                // These fields are captured before validation, so they are overwritten even when a
                // check below fails.
                npAepsFundsettlemnt.setAmount3(edt_npsettamt.getText().toString());
                npAepsFundsettlemnt = NPAepsFundsettlemnt.this;
                Spinner sp_nppaymentmode = (Spinner) NPAepsFundsettlemnt.this.findViewCached(R.id.sp_nppaymentmode);
                npAepsFundsettlemnt.setPaymentMode(sp_nppaymentmode.getSelectedItem().toString());
                npAepsFundsettlemnt = NPAepsFundsettlemnt.this;
                HashMap<String, String> paymentModeMap = NPAepsFundsettlemnt.this.getPaymentModeMap();
                // Looks up the id for the chosen label. Position 0 of this spinner is rejected
                // below before the id is sent.
                npAepsFundsettlemnt.setPaymentId((String) paymentModeMap.get(NPAepsFundsettlemnt.this.getPaymentMode()));
                try {
                    MainActivity activity = NPAepsFundsettlemnt.this;
                    // Checks run in this order: bank, amount, account number, payment mode. The
                    // first failure shows an alert, focuses that field and stops.
                    if (NPAepsFundsettlemnt.this.getBankId() == 0) {
                        activity.showAlert(activity, "Please Select Bank", R.drawable.nperror);
                        View bankList = NPAepsFundsettlemnt.this.findViewCached(R.id.sp_npbanklist);
                        bankList.requestFocus();
                        return;
                    }
                    EditText edt_npsettamt1 = (EditText) NPAepsFundsettlemnt.this.findViewCached(R.id.edt_npsettamt);
                    if (edt_npsettamt1.getText().toString().isEmpty()) {
                        activity.showAlert(activity, "Please Enter Settlement Amount", R.drawable.nperror);
                        edt_npsettamt1 = (EditText) NPAepsFundsettlemnt.this.findViewCached(R.id.edt_npsettamt);
                        edt_npsettamt1.requestFocus();
                        return;
                    }
                    EditText edt_npaccountno = (EditText) NPAepsFundsettlemnt.this.findViewCached(R.id.edt_npaccountno);
                    // The account number is only checked for being present here. It is cleared
                    // after a successful second step.
                    if (edt_npaccountno.getText().toString().isEmpty()) {
                        activity.showAlert(activity, "Please Enter Account No", R.drawable.nperror);
                        edt_npaccountno = (EditText) NPAepsFundsettlemnt.this.findViewCached(R.id.edt_npaccountno);
                        edt_npaccountno.requestFocus();
                        return;
                    }
                    Spinner sp_nppaymentmode1 = (Spinner) NPAepsFundsettlemnt.this.findViewCached(R.id.sp_nppaymentmode);
                    if (sp_nppaymentmode1.getSelectedItemPosition() == 0) {
                        activity.showAlert(activity, "Please Select Payment Mode", R.drawable.nperror);
                        sp_nppaymentmode = (Spinner) NPAepsFundsettlemnt.this.findViewCached(R.id.sp_nppaymentmode);
                        sp_nppaymentmode.requestFocus();
                        return;
                    }
                    // Payload for the charge enquiry. Each press starts again with method "8".
                    NPAepsFundsettlemnt.this.setMethod("8");
                    JSONObject jsonRequestDataObj = new JSONObject();
                    try {
                        jsonRequestDataObj.put("SSNID", AppConfig.getSessionId());
                        jsonRequestDataObj.put("ASKEY", AppConfig.getAccessKey());
                        jsonRequestDataObj.put("Method", NPAepsFundsettlemnt.this.getMethod());
                        jsonRequestDataObj.put("BKID", NPAepsFundsettlemnt.this.getBankId());
                        jsonRequestDataObj.put("SAMT", NPAepsFundsettlemnt.this.getAmount3());
                        jsonRequestDataObj.put("TRMD", NPAepsFundsettlemnt.this.getPaymentId());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    npAepsFundsettlemnt = NPAepsFundsettlemnt.this;
                    String requestData = jsonRequestDataObj.toString();
                    String cData = npAepsFundsettlemnt.base64Encode(requestData);
                    npAepsFundsettlemnt = NPAepsFundsettlemnt.this;
                    // The query has the same shape as in submitSettlement, but with method "8".
                    StringBuilder sb = new StringBuilder();
                    sb.append("&Method=");
                    sb.append(NPAepsFundsettlemnt.this.getMethod());
                    sb.append("&CData=");
                    sb.append(Uri.encode(cData));
                    npAepsFundsettlemnt.fetchSettlementCharge(sb.toString(), cData);
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        });
    }

    public final void setAmount3(String str) {
        amount3 = str;
    }

    public final void setPaymentId(String str) {
        paymentId = str;
    }

    public final void setPaymentMode(String str) {
        paymentMode = str;
    }
}
