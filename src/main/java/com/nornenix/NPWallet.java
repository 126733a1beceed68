/*
 * Runs a wallet top-up in two server round trips. The add-money button validates the mobile and
 * amount fields, then requestOtp stores both values in fields and sends an NPWA_EPPWSendOTP
 * request. A zero STCODE in that response opens an OTP dialog that carries the returned REFNO.
 * Submitting the OTP shows a confirmation dialog, whose positive action calls submitPayment with
 * the stored mobile and amount. A successful payment response clears both inputs and dismisses the
 * OTP dialog stored in otpDialog.
 */
package com.nornenix;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import c.c.a.a.c_2;

import com.nornenix.model.AppConfig;
import com.nornenix.network.ResponseCallback;

import java.util.HashMap;

import kotlin.text.StringsKt;

import org.json.JSONException;
import org.json.JSONObject;

public final class NPWallet extends MainActivity  {

    /**
     * Null until the first successful OTP response. Each call to showOtpDialog replaces it with a
     * new dialog, and handlePaymentResult dismisses whichever one is current.
     */
    public Dialog otpDialog;
    /**
     * Created lazily by findViewCached. It maps view ids to the views found for them.
     */
    private HashMap viewCache;
    /**
     * Empty until requestOtp copies in the field text. The confirmation message and payment
     * request read this copy, not the live field.
     */
    private String mobileNo = "";
    private String topUpAmount = "";

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.np_wallet);
        // Color.parseColor throws IllegalArgumentException if the configured colour string cannot
        // be parsed.
        int Code = Color.parseColor(AppConfig.getColour());
        ColorDrawable colorDrawable = new ColorDrawable(Code);

        // Relies on the activity theme providing an action bar.
        getSupportActionBar().setBackgroundDrawable(colorDrawable);

        EditText mobileInput = (EditText)this.findViewById(R.id.npet_walletmobile);
        final EditText amountInput = (EditText)this.findViewById(R.id.npet_walletamount);
        ((Button)this.findViewCached(R.id.npaddmoney_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                try {
                    EditText txtNPCustomerMob = mobileInput;

                    // Turns the length into a flag: 1 when the mobile field is empty, 0 otherwise.
                    int emptyFlag = txtNPCustomerMob.getText().length();
                    if (emptyFlag == 0) {
                        emptyFlag = 1;
                    } else {
                        emptyFlag = 0;
                    }

                    // Checks run in a fixed order: mobile empty, amount equal to "0", mobile
                    // length not 10, amount empty. Only the first failure is reported. For
                    // example, mobile "98765" with an empty amount shows only the mobile-length
                    // error.
                    if (emptyFlag != 0) {
                        txtNPCustomerMob = mobileInput;

                        txtNPCustomerMob.setError(NPWallet.this.getResources().getString(R.string.nppls_mobileno));
                        mobileInput.requestFocus(0);
                    } else {
                        txtNPCustomerMob = amountInput;

                        // Only the exact text "0" is rejected here.
                        if (txtNPCustomerMob.getText().toString().equals("0")) {
                            txtNPCustomerMob = amountInput;

                            txtNPCustomerMob.setError(NPWallet.this.getResources().getString(R.string.nppls_validamt));
                            amountInput.requestFocus(0);
                        } else {
                            txtNPCustomerMob = mobileInput;

                            // The mobile number must be exactly 10 characters.
                            if (txtNPCustomerMob.getText().length() != 10) {
                                txtNPCustomerMob = mobileInput;

                                txtNPCustomerMob.setError(NPWallet.this.getResources().getString(R.string.nppls_validmobileno));
                                mobileInput.requestFocus(0);
                            } else {
                                txtNPCustomerMob = amountInput;

                                emptyFlag = txtNPCustomerMob.getText().length();
                                if (emptyFlag == 0) {
                                    emptyFlag = 1;
                                } else {
                                    emptyFlag = 0;
                                }

                                if (emptyFlag != 0) {

                                    txtNPCustomerMob = amountInput;

                                    txtNPCustomerMob.setError(NPWallet.this.getResources().getString(R.string.nppls_amt));
                                    amountInput.requestFocus(0);
                                } else {
                                    // Reached only when all four checks pass.
                                    requestOtp();
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.startActivity(new Intent(this, NPHomePage.class));
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
    }

    public final String getMobileNo() {
        return this.mobileNo;
    }

    /**
     * Returns topUpAmount, which holds the amount captured when the OTP was requested, not the field's
     * current text.
     */
    public final String getTopUpAmount() {
        return this.topUpAmount;
    }

    public final Dialog getOtpDialog() {
        return this.otpDialog;
    }

    /**
     * Joins the values into a tag-delimited NPWA_EPPWSendMoney request, adding the OTP and the
     * reference number from the OTP step. The response is handed to handlePaymentResult.
     */
    private final void submitPayment(String amount, String mobile, String otp, String refNo) {
        try {
            String params = "<REQTYPE>NPWAEPPWSM</REQTYPE><CMOBNO>" + mobile + "</CMOBNO><AMT>" + amount + "</AMT><OTP>" + otp + "</OTP><REFNO>" + refNo + "</REFNO>";
            callWebService(params, "NPWA_EPPWSendMoney","AppService.asmx", this, new ResponseCallback() {
                @Override
                public void onResponse(JSONObject jsonObject) {
                    handlePaymentResult(jsonObject);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Stores the field values before the request, so edits made while the OTP dialog is open do
     * not change what is confirmed and paid.
     */
    private final void requestOtp() {
        // findViewCached returns the same views that onCreate looked up with findViewById.
        EditText txtNPCustomerMob = (EditText)NPWallet.this.findViewCached(R.id.npet_walletmobile);

        this.mobileNo = txtNPCustomerMob.getText().toString();
        txtNPCustomerMob = (EditText)NPWallet.this.findViewCached(R.id.npet_walletamount);

        this.topUpAmount = txtNPCustomerMob.getText().toString();

        try {
            String params = "<REQTYPE>NPWAEPPWSO</REQTYPE><CMOBNO>" + this.mobileNo + "</CMOBNO><AMT>" + this.topUpAmount + "</AMT>";
            callWebService(params, "NPWA_EPPWSendOTP", "AppService.asmx", this,
                    new ResponseCallback() {
                        @Override
                        public void onResponse(JSONObject jsonObject) {
                            try {
                                handleOtpResult(jsonObject);
                            } catch (JSONException e) {
                                // Lets the checked JSONException leave onResponse, which cannot
                                // declare it.
                                throw rethrow(e);
                            }
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * refNo comes from the REFNO of the OTP response and is passed unchanged to submitPayment.
     */
    private final void showOtpDialog(final String refNo) {
        this.otpDialog = new Dialog(this, R.style.NPDialogAnimation);
        // It must be requested before setContentView.
        this.otpDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.otpDialog.setContentView(R.layout.np_otpwallet);
        this.otpDialog.setCancelable(true);

        View view = this.otpDialog.findViewById(R.id.npbtn_cancel);

        final Button cancelButton = (Button)view;
        view = this.otpDialog.findViewById(R.id.npbtn_submit);

        final Button submitBtn = (Button)view;
        view = this.otpDialog.findViewById(R.id.npet_wallotp);

        final EditText otpInput = (EditText)view;
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                // Only closes the dialog. The stored mobile number and amount stay until the next
                // requestOtp.
                NPWallet.this.getOtpDialog().dismiss();
            }
        });
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                final String otp = otpInput.getText().toString();
                // Only an empty OTP is rejected. Any other text goes on to confirmation.
                if (otp.equals("")) {
                    otpInput.setError(NPWallet.this.getResources().getString(R.string.nppls_otp));
                    otpInput.requestFocus(0);
                } else {
                    // trimIndent strips the common indentation and the blank first and last lines.
                    // The result is three lines: "Transaction Confirmation", "Mobile No. :
                    // <mobile>", "Amount : <amount>".
                    String message = StringsKt.trimIndent("\n            Transaction Confirmation\n            Mobile No. : " + NPWallet.this.getMobileNo() + "\n            Amount : " + NPWallet.this.getTopUpAmount() + "\n            ");
                    c_2 dg = new c_2(NPWallet.this);
                    dg.l(R.string.app_name);
                    dg.k(message);
                    dg.h(R.color.dialogInfoBackgroundColor);
                    dg.j(R.drawable.ic_dialog_info, R.color.white);
                    dg.g(true);
                    dg.u(NPWallet.this.getString(R.string.dialog_yes_button));
                    dg.w(R.color.dialogInfoBackgroundColor);
                    dg.v(R.color.white);
                    dg.q(NPWallet.this.getString(R.string.dialog_no_button));
                    dg.s(R.color.dialogInfoBackgroundColor);
                    dg.r(R.color.white);
                    dg.t(new c.c.a.a.j.a_2() {
                        @Override
                        public void a() {
                            // Combines the stored amount and mobile, the OTP read when submit was
                            // clicked, and the refNo captured for this dialog.
                            submitPayment(NPWallet.this.getTopUpAmount(), NPWallet.this.getMobileNo(), otp, refNo);
                        }
                    });
                    dg.p(new NPWalletNoopCallback());
                    dg.n();
                }

            }
        });
        this.otpDialog.show();
    }


    /**
     * STCODE 0 means the OTP was sent: the server message is shown as a toast and the dialog opens
     * with the returned REFNO. Any other code shows STMSG with the error icon. A missing key makes
     * getInt or getString throw JSONException.
     */
    private final void handleOtpResult(JSONObject json) throws JSONException {
        int code = json.getInt("STCODE");
        if (code == 0) {
            Toast.makeText(this, json.getString("STMSG"), Toast.LENGTH_LONG).show();
            String refr = json.getString("REFNO");

            this.showOtpDialog(refr);
        } else {
            showAlert(this, json.getString("STMSG"), R.drawable.nperror);
        }

    }

    /**
     * On STCODE 0, shows the success alert, clears both inputs and dismisses the OTP dialog. Any
     * other code shows the error and leaves the dialog open.
     */
    private final void handlePaymentResult(JSONObject json) {
        try {
            int code = json.getInt("STCODE");
            String msg = json.getString("STMSG");
            if (code == 0) {
                showAlert(this, msg, R.drawable.npsuccess);
                EditText mob = (EditText)NPWallet.this.findViewCached(R.id.npet_walletmobile);
                mob.setText("");
                EditText amt = (EditText)NPWallet.this.findViewCached(R.id.npet_walletamount);
                amt.setText("");
                // Never null at this point, because a payment can only be submitted from a dialog
                // created by showOtpDialog.
                this.otpDialog.dismiss();
            } else {
                showAlert(this, msg, R.drawable.nperror);
            }
        } catch (JSONException e) {
            // propagate the parse error unchanged without declaring it
            throw rethrow(e);
        }

    }

    /**
     * Looks each id up once and serves repeat calls from the map. If findViewById returns null,
     * null is stored and the lookup repeats on the next call.
     */
    public View findViewCached(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        Object view = this.viewCache.get(id);
        if (view == null) {
            view = (View) this.findViewById(id);
            this.viewCache.put(id, view);
        }

        return (View)view;
    }

    /**
     * Type inference makes T a RuntimeException at the call sites, so a checked exception is
     * thrown unchanged without being declared. The RuntimeException return type lets callers write
     * "throw rethrow(e)" so the branch visibly ends.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
