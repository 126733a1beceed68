/*
 * Shows an agent's profile for viewing and editing, and collects four document photos for a KYC
 * update. On create it fills a state spinner from two parallel string arrays, fetches the agent
 * record with an NPWAGAI request through callWebService, fills the form, and then either locks it
 * (KYC status "1") or shows the KYC and save buttons. The KYC dialog binds four ImageViews.
 * Tapping one stores a slot name in pickerType, and pickImage reads that name to send the chosen
 * photo through scaleBitmap and encodeBitmapToBase64 into the matching Base64 field. The save
 * button copies the form into fields, checks first name and address, and sends them with the four
 * image strings in an NPWAUAI request, whose reply showSuccessDialog handles.
 */
package com.nornenix

import android.Manifest
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.location.Criteria
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.Base64
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.nornenix.adapter.StatusSpinnerAdapter
import com.nornenix.model.AppConfig
import com.nornenix.network.ResponseCallback
import java.io.ByteArrayOutputStream
import org.json.JSONObject

/**
 * Extends MainActivity. All of its state lives in the fields below: the fetch in onCreate fills
 * them, the image pickers and the save button overwrite them, and the update request reads them
 * back through the getters.
 */
class NPEditeProfile : MainActivity() {

    /**
     * Maps each state display name from npstateOption to the id string at the same index in
     * npstateID. It is built once in onCreate and read at save time to turn the spinner's selected
     * name into STTID. It is null only before onCreate has run, which getStateMap()!! in the save
     * handler depends on.
     */
    private var stateMap: HashMap<String, String>? = null
    /**
     * Base64 text of the scaled shop photo, sent as SHPIF. It stays an empty string until a shop
     * photo is picked, and then the request carries an empty SHPIF element.
     */
    private var shopImageData: String = ""
    /**
     * Base64 text of the scaled PAN photo, sent as PANIF. It is empty until one is picked, and a
     * later pick for the same slot replaces it.
     */
    private var panImageData: String = ""
    /**
     * Filled from AGTNM by the fetch, then replaced at save time by the agent-name field's text.
     * That text is escaped and sent as AGTNM.
     */
    private var agentName: String = ""
    /**
     * Filled from FRNM by the fetch and overwritten from the first-name field at save time, where
     * an empty value blocks the request. It is not itself put into the update XML.
     */
    private var firstName: String = ""
    /**
     * Filled from MOBNO and shown in the wallet-mobile field. Nothing in the save path reads it
     * back.
     */
    private var mobileNumber: String = ""
    /**
     * Holds the ADD value as fetched and shown in the address field. The save path reads that
     * field into address1 instead, so this keeps the server's value, and getAddress returns it.
     */
    private var address: String = ""
    /**
     * Filled from ADRNO on fetch, replaced from the Aadhaar field at save, and sent escaped as
     * ADRNO.
     */
    private var aadhaarNumber: String = ""
    /**
     * Filled from PANNO on fetch, replaced from the PAN field at save, and sent escaped as PANNO.
     */
    private var panNumber: String = ""
    /**
     * Filled from PINCD on fetch, replaced from the pin-code field at save, and sent escaped as
     * PINCD.
     */
    private var pinCode: String = ""
    /**
     * The STTID string as received, used only as a spinner position. The save handler declares a
     * local of the same name taken from stateMap, so this field is not what gets sent.
     */
    private var stateId: String = ""
    /**
     * Set only from CITY in the fetch reply, because no form field writes it. The update therefore
     * sends back the fetched city, or an empty CITY if the fetch did not succeed.
     */
    private var city: String = ""
    /**
     * Filled from AGTCD and shown in the agent-code field. The update request does not include it.
     */
    private var agentCode: String = ""
    /**
     * KYC status from KYCST. The value "1" locks the form, and any other value shows the KYC and
     * save buttons.
     */
    private var kycStatus: String = ""
    /**
     * Text from KYCSTMSG, shown in an alert whenever kycStatus is not empty.
     */
    private var kycMessage: String = ""
    /**
     * Rebound each time showKycDialog runs to the view inside that dialog. The pickers reach it
     * through getPanImage()!!, so it must not be null by the time a photo comes back.
     */
    private var panImage: ImageView? = null
    private var shopImage: ImageView? = null
    /**
     * Base64 text of the scaled Aadhaar back photo, sent as ADRBCKIF. It is empty until picked.
     */
    private var aadhaarBackData: String = ""
    private var aadhaarImage: ImageView? = null
    private var aadhaarBackImage: ImageView? = null
    /**
     * Base64 text of the scaled Aadhaar front photo, sent as ADRFRTIF. It is empty until picked.
     */
    private var aadhaarFrontData: String = ""
    /**
     * Bound in onCreate before the fetch is issued, so the fetch callback can use it. Reading it
     * any earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var stateSpinner: Spinner
    /**
     * Names the slot that the next pickImage call fills: "pancard", "aadhar", "aadharback" or
     * "shop". The click handler sets it just before calling pickImage, and any other value makes
     * pickImage do nothing.
     */
    private var pickerType: String = ""
    /**
     * The address-field text captured at save time. It is checked for emptiness and sent escaped
     * as ADD.
     */
    private var address1: String = ""

    /**
     * Runs the default back handling first, then starts NPHomePage with no intent flags and plays
     * the slide-back animation. Each back press from this screen therefore launches the home page
     * explicitly.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        startActivity(Intent(this@NPEditeProfile, NPHomePage::class.java))
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right)
    }


    /**
     * Sets up the screen, the state spinner and the storage permission request, starts the profile
     * fetch, and wires the KYC and save buttons. The fetch reply arrives in a callback, so the
     * buttons are wired before the form is filled.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_npediteprofile)
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse. No try
        // surrounds this call, so a bad AppConfig colour makes onCreate fail.
        val colorCode = Color.parseColor(AppConfig.getColour())
        val colorDrawable = ColorDrawable(colorCode)
        // The !! throws if the activity's theme gives it no action bar.
        supportActionBar!!.setBackgroundDrawable(colorDrawable)

        stateMap = HashMap()
        stateSpinner = findViewById(R.id.sp_npState)
        // The two arrays are paired by index, so npstateID must be at least as long as
        // npstateOption or the loop below throws ArrayIndexOutOfBoundsException. For example,
        // names [A, B] and ids [1, 2] give {A=1, B=2}. If a name appears twice, its later id wins.
        val stateOptions = resources.getStringArray(R.array.npstateOption)
        val stateIds = resources.getStringArray(R.array.npstateID)

        // The list keeps the array order, so spinner position i shows stateOptions[i]. The
        // setSelection call in the fetch callback relies on that order.
        val stateNames = ArrayList(stateOptions.toList())
        for (i in stateOptions.indices) {
            stateMap!!.put(stateOptions[i], stateIds[i])
        }

        // Requests storage access as soon as the screen opens, using request code 1. The same code
        // is used for every request in this class, and the result handler does not look at it.
        val PERMISSIONS = arrayOf(
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
        )
        // hasPermissions is false when at least one permission is missing, so the system prompt
        // appears only in that case.
        if (!hasPermissions(this, *PERMISSIONS)) {
            ActivityCompat.requestPermissions(this, PERMISSIONS, 1)
        }

        // The adapter shows stateNames in row layout np_listview_raw, with the text in view desc.
        // Its item at each position is what selectedItem returns at save time.
        var adapter = StatusSpinnerAdapter(
            this,
            R.layout.np_listview_raw,
            R.id.desc,
            stateNames
        )
        stateSpinner.adapter = adapter


        // The request body carries only the request type NPWAGAI. The surrounding try covers
        // exceptions thrown while issuing the call; the reply is handled inside the callback,
        // which has its own try.
        try {
            callWebService(
                "<WAREQ><REQTYPE>NPWAGAI</REQTYPE></WAREQ>",
                "NPWA_GetAgentInfo",
                "AppService.asmx",
                this@NPEditeProfile,
                object : ResponseCallback {
                    override fun onResponse(response: JSONObject) {
                        super.onResponse(response)
                        try {
                            // STCODE "0" is the success case, where STMSG is read as a JSON object
                            // of agent fields. Any other code treats STMSG as a plain message
                            // string.
                            if (response.getString("STCODE") == "0") {

                                // Each getString below throws JSONException if its key is missing.
                                // A reply without one of these keys therefore stops before any
                                // field on screen is filled, and the exception is only printed.
                                val agentInfo = response.getJSONObject("STMSG")
                                firstName = agentInfo.getString("FRNM")
                                agentCode = agentInfo.getString("AGTCD")
                                agentName = agentInfo.getString("AGTNM")
                                mobileNumber = agentInfo.getString("MOBNO")
                                address = agentInfo.getString("ADD")
                                stateId = agentInfo.getString("STTID")
                                city = agentInfo.getString("CITY")
                                pinCode = agentInfo.getString("PINCD")
                                panNumber = agentInfo.getString("PANNO")
                                aadhaarNumber = agentInfo.getString("ADRNO")
                                val status = agentInfo.getString("STATUS")
                                kycStatus = agentInfo.getString("KYCST")
                                kycMessage = agentInfo.getString("KYCSTMSG")
                                // Shows the fetched values. The last-name field and the spinner
                                // are not touched here; the spinner is set at the end of this
                                // branch.
                                findViewById<EditText>(R.id.npeditpro_fname).setText(firstName)
                                findViewById<EditText>(R.id.npeditpro_agentname).setText(agentName)
                                findViewById<EditText>(R.id.npeditpro_agentcode).setText(agentCode)
                                findViewById<EditText>(R.id.npeditpro_address1).setText(address)
                                findViewById<EditText>(R.id.npet_walletmobile).setText(mobileNumber)
                                findViewById<EditText>(R.id.edt_nppancard).setText(panNumber)
                                findViewById<EditText>(R.id.edt_npaadharno).setText(aadhaarNumber)
                                findViewById<EditText>(R.id.edt_nppincode).setText(pinCode)


                                // With status "1", the message is shown with the success icon,
                                // both buttons are hidden, and every field and the spinner are
                                // disabled, so the profile can be neither edited nor saved.
                                if (kycStatus == "1") {
                                    if (kycStatus != "")
                                        showAlert(
                                            this@NPEditeProfile,
                                            kycMessage,
                                            R.drawable.npsuccess
                                        )
                                    findViewById<Button>(R.id.npbtn_kyc).visibility = View.GONE
                                    findViewById<Button>(R.id.btn_npeditpro).visibility = View.GONE
                                    findViewById<EditText>(R.id.npeditpro_fname).isEnabled = false
                                    findViewById<EditText>(R.id.npeditpro_agentname).isEnabled =
                                        false
                                    findViewById<EditText>(R.id.npeditpro_agentcode).isEnabled =
                                        false
                                    findViewById<EditText>(R.id.npeditpro_address1).isEnabled =
                                        false
                                    findViewById<EditText>(R.id.npet_walletmobile).isEnabled = false
                                    findViewById<EditText>(R.id.edt_nppancard).isEnabled = false
                                    findViewById<EditText>(R.id.edt_npaadharno).isEnabled = false
                                    findViewById<EditText>(R.id.edt_nppincode).isEnabled = false
                                    stateSpinner.isEnabled = false
                                } else {
                                    if (kycStatus != "")
                                        showAlert(this@NPEditeProfile, kycMessage, R.drawable.nperror)
                                    findViewById<Button>(R.id.npbtn_kyc).visibility = View.VISIBLE
                                    findViewById<Button>(R.id.btn_npeditpro).visibility =
                                        View.VISIBLE
                                }
                                // STTID is parsed as an Int and used directly as the spinner
                                // position, so each id must equal its name's index in
                                // npstateOption. For example, "5" selects the sixth name. A
                                // non-numeric id throws NumberFormatException, which the catch
                                // below prints after the fields above are already filled.
                                stateSpinner.setSelection(stateId.toInt())

                            } else {
                                // On a non-zero STCODE, STMSG is read as a string and shown with
                                // the error icon. The form stays empty, and the buttons keep
                                // whatever visibility the layout gives them.
                                showAlert(
                                    this@NPEditeProfile,
                                    response.getString("STMSG"),
                                    R.drawable.nperror
                                )
                            }
                        } catch (e: Exception) {
                            // Any failure while reading the reply or updating views is only
                            // printed. The user sees no message.
                            e.printStackTrace()
                        }
                    }
                })
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Opens the KYC dialog. Photos picked there are only held in the image fields until the
        // save button sends them.
        findViewById<Button>(R.id.npbtn_kyc).setOnClickListener { showKycDialog() }
        // Save flow: copy the form into the fields, check the required ones, then send the update.
        // Validation and the request builder both read the values back through the getters, so the
        // copy must come first.
        findViewById<Button>(R.id.btn_npeditpro).setOnClickListener {
            setFirstName(findViewById<EditText>(R.id.npeditpro_fname).text.toString())
            setAgentName(findViewById<EditText>(R.id.npeditpro_agentname).text.toString())
            setLastName(findViewById<EditText>(R.id.npeditpro_lname).text.toString())
            setAddress1(findViewById<EditText>(R.id.npeditpro_address1).text.toString())
            setAadhaarNumber(findViewById<EditText>(R.id.edt_npaadharno).text.toString())
            setPanNumber(findViewById<EditText>(R.id.edt_nppancard).text.toString())
            setPinCode(findViewById<EditText>(R.id.edt_nppincode).text.toString())

            // Checks first name, then address, and stops at the first empty one: it shows the
            // alert, focuses that field, and sends nothing. Only a truly empty string fails, so a
            // value of spaces passes.
            if (getFirstName().isEmpty()) {
                showAlert(
                    this@NPEditeProfile,
                    getString(R.string.plsenterfname),
                    R.drawable.nperror
                )
                findViewById<EditText>(R.id.npeditpro_fname).requestFocus()
            } else {
                if (getAddress1().isEmpty()) {
                    showAlert(
                        this@NPEditeProfile,
                        getString(R.string.plsenteradres),
                        R.drawable.nperror
                    )
                    findViewById<EditText>(R.id.npeditpro_address1).requestFocus()
                } else {


                    // Reads the displayed state name and maps it back to its id through stateMap.
                    // This local stateId is the value sent as STTID.
                    val selectedState = findViewById<Spinner>(R.id.sp_npState).selectedItem.toString()
                    val stateId = getStateMap()!![selectedState]
                    try {
                        // Free-text values go through TextUtils.htmlEncode, which escapes
                        // characters such as <, > and & so they cannot break the XML. For example,
                        // "A&B" becomes "A&amp;B". The state id and the image strings are inserted
                        // as they are; Base64 uses only letters, digits, +, / and = plus line
                        // breaks, none of which is special in XML. Slots never filled send empty
                        // elements.
                        callWebService(
                            "<WAREQ><REQTYPE>NPWAUAI</REQTYPE><AGTNM>" + TextUtils.htmlEncode(getAgentName()) + "</AGTNM><ADD>" + TextUtils.htmlEncode(getAddress1()) + "</ADD><STTID>" + stateId + "</STTID><CITY>" + TextUtils.htmlEncode(getCity()) + "</CITY><PINCD>" + TextUtils.htmlEncode(getPinCode()) + "</PINCD><PANNO>" + TextUtils.htmlEncode(getPanNumber()) + "</PANNO><ADRNO>" + TextUtils.htmlEncode(getAadhaarNumber()) + "</ADRNO><PANIF>" + getPanImageData() + "</PANIF><ADRFRTIF>" + getAadhaarFrontData() + "</ADRFRTIF><ADRBCKIF>" + getAadhaarBackData() + "</ADRBCKIF><SHPIF>" + getShopImageData() + "</SHPIF></WAREQ>",
                            "NPWA_UpdateAgentInfo",
                            "AppService.asmx",
                            this@NPEditeProfile,
                            object : ResponseCallback {
                                override fun onResponse(response: JSONObject) {
                                    super.onResponse(response)
                                    // Every reply to the update, success or failure, goes to
                                    // showSuccessDialog, which decides by STCODE.
                                    showSuccessDialog(response)
                                }
                            })
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }


                }
            }
        }
    }


    /**
     * With STCODE "0", shows the server's STMSG in a dialog that cannot be cancelled, whose only
     * button leaves for the home page. Any other code shows STMSG as an error alert and stays on
     * this screen. A reply missing STCODE or STMSG throws JSONException, which is only printed, so
     * the user sees nothing.
     */
    private fun showSuccessDialog(response: JSONObject) {
        try {
            if (response.getString("STCODE") == "0") {
                val builder = androidx.appcompat.app.AlertDialog.Builder(this@NPEditeProfile)
                builder.setTitle(R.string.app_name)
                builder.setMessage(response.getString("STMSG"))
                builder.setPositiveButton(
                    "OK"
                ) { dialog, which ->

                    finish()
                    val intent =
                        Intent(this@NPEditeProfile, NPHomePage::class.java)
                    // Passes "home" under the key backpage to NPHomePage.
                    intent.putExtra("backpage", "home")
                    startActivity(intent)
                    overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left)


                }
                // Back presses and touches outside the dialog do not close it, so OK is the only
                // way forward.
                builder.setCancelable(false)
                builder.show()

            } else {
                showAlert(this@NPEditeProfile, response.getString("STMSG"), R.drawable.nperror)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * Every permission result, whatever its request code and whether granted or denied, leads to
     * updateLocation. The action that triggered the request, such as opening a chooser or the
     * camera, is not resumed; the user has to tap again.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        updateLocation()
    }

    /**
     * Assigned by pickImage before it is read there, and also by updateLocation. Reading it before
     * any assignment throws UninitializedPropertyAccessException.
     */
    private lateinit var permissions: Array<String>

    /**
     * Does nothing unless both fine and coarse location are already granted. Otherwise it asks for
     * the best provider for coarse accuracy with no cost allowed. The false argument lets a
     * disabled provider be chosen, and the !! throws NullPointerException, not caught here, if
     * none matches. getLastKnownLocation only returns a cached fix, or null; no new fix is
     * requested.
     */
    private fun updateLocation() {
        if (ContextCompat.checkSelfPermission(
                this@NPEditeProfile,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
            &&
            ContextCompat.checkSelfPermission(
                this@NPEditeProfile,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager

            val criteria =
                Criteria()
            criteria.accuracy =
                Criteria.ACCURACY_COARSE
            criteria.isCostAllowed = false
            val provider = locationManager.getBestProvider(criteria, false)!!
            val location = locationManager.getLastKnownLocation(provider)
            if (location != null) {
                // Latitude, longitude and accuracy are passed as decimal strings to
                // AppConfig's latitude, longitude and geoLocation.
                AppConfig.setLatitude("" + location.latitude)
                AppConfig.setLongitude("" + location.longitude)
                AppConfig.setGeoLocation("" + location.accuracy)

            } else {
                permissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
            }
        }
    }


    /**
     * Builds a new dialog on each call and rebinds the four ImageView fields to its views, so pick
     * results land in the dialog opened most recently. The Base64 fields are not reset, so
     * reopening the dialog shows the layout's default images while earlier picks are still sent on
     * save.
     */
    private fun showKycDialog() {
        val dialog = Dialog(this@NPEditeProfile, R.style.NPDialogAnimation)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        dialog.setContentView(R.layout.np_kycupadte)
        panImage = dialog.findViewById(R.id.proof_nppancard_image)
        aadhaarImage = dialog.findViewById(R.id.proof_npaadhaarcard_image)
        aadhaarBackImage = dialog.findViewById(R.id.proof_npaadhaarcardback_image)
        shopImage = dialog.findViewById(R.id.proof_npshop2_image)
        // Submit only dismisses the dialog. The images stay in the fields and are sent only by the
        // profile save button.
        val submitButton = dialog.findViewById<Button>(R.id.btn_sumbit)
        val PERMISSIONS = arrayOf(
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
        )

        submitButton.setOnClickListener {
            dialog.dismiss()
        }
        // If storage access is missing, this tap only asks for it and the chooser does not open;
        // the user must tap again. Otherwise a single-choice list appears whose index, 0 for
        // Camera and 1 for Image, becomes pickImage's item. pickerType is set first because
        // pickImage chooses the slot from it.
        panImage!!.setOnClickListener {

            if (!hasPermissions(this, *PERMISSIONS)) {
                ActivityCompat.requestPermissions(this, PERMISSIONS, 1)
            } else {
                val sources = arrayOf<CharSequence>("Camera", "Image")
                val options = AlertDialog.Builder(this)
                options.setSingleChoiceItems(sources, -1) { di, item ->
                    di.dismiss()
                    setPickerType("pancard")
                    pickImage(item)

                }
                val alert = options.create()
                alert.show()
            }
        }
        // Same chooser for the Aadhaar front slot. "aadhar" makes pickImage write aadhaarImage and
        // aadhaarFrontData.
        aadhaarImage!!.setOnClickListener {

            if (!hasPermissions(this, *PERMISSIONS)) {
                ActivityCompat.requestPermissions(this, PERMISSIONS, 1)
            } else {
                val sources = arrayOf<CharSequence>("Camera", "Image")
                val options = AlertDialog.Builder(this)
                options.setSingleChoiceItems(sources, -1) { di, item ->
                    di.dismiss()
                    setPickerType("aadhar")
                    pickImage(item)
                }
                val alert = options.create()
                alert.show()
            }
        }
        // Same chooser for the Aadhaar back slot. "aadharback" makes pickImage write
        // aadhaarBackImage and aadhaarBackData.
        aadhaarBackImage!!.setOnClickListener {

            if (!hasPermissions(this, *PERMISSIONS)) {
                ActivityCompat.requestPermissions(this, PERMISSIONS, 1)
            } else {
                val sources = arrayOf<CharSequence>("Camera", "Image")
                val options = AlertDialog.Builder(this)
                options.setSingleChoiceItems(sources, -1) { di, item ->
                    di.dismiss()
                    setPickerType("aadharback")
                    pickImage(item)
                }
                val alert = options.create()
                alert.show()
            }
        }

        // Same chooser for the shop slot. "shop" makes pickImage write shopImage and
        // shopImageData.
        shopImage!!.setOnClickListener {

            if (!hasPermissions(this, *PERMISSIONS)) {
                ActivityCompat.requestPermissions(this, PERMISSIONS, 1)
            } else {
                val sources = arrayOf<CharSequence>("Camera", "Image")
                val options = AlertDialog.Builder(this)
                options.setSingleChoiceItems(sources, -1) { di, item ->
                    di.dismiss()
                    setPickerType("shop")
                    pickImage(item)
                }
                val alert = options.create()
                alert.show()
            }
        }
        // Shown only after all listeners are wired, so a tap cannot reach a view that has no
        // handler yet.
        dialog.show()
    }

    fun setAadhaarBackData(aadhaarBackData: String) {
        this.aadhaarBackData = aadhaarBackData
    }

    fun setAadhaarNumber(aadhaarNumber: String) {
        this.aadhaarNumber = aadhaarNumber
    }

    fun setAgentName(agentName: String) {
        this.agentName = agentName
    }

    fun setFirstName(firstName: String) {
        this.firstName = firstName
    }

    /**
     * Kept apart from address: this holds the edited text for sending, while address keeps the
     * fetched value.
     */
    fun setAddress1(address1: String) {
        this.address1 = address1
    }

    fun setLastName(lastName: String) {
    }

    fun setPanNumber(panNumber: String) {
        this.panNumber = panNumber
    }

    fun setPinCode(pinCode: String) {
        this.pinCode = pinCode
    }

    fun setPanImageData(panImageData: String) {
        this.panImageData = panImageData
    }


    fun setAadhaarImageType(imageType: String) {
    }

    fun setAadhaarBackImageType(imageType: String) {
    }

    fun setPanImageType(imageType: String) {
    }

    fun setShopImageType(shopImageType: String) {
    }


    fun setShopImageData(shopImageData: String) {
        this.shopImageData = shopImageData
    }


    /**
     * Must be called before pickImage, whose when branches read this value.
     */
    fun setPickerType(pickerType: String) {
        this.pickerType = pickerType
    }

    fun setAadhaarFrontData(aadhaarFrontData: String) {
        this.aadhaarFrontData = aadhaarFrontData
    }

    /**
     * Read by the save handler for ADRFRTIF. It returns an empty string if no front photo was
     * picked.
     */
    fun getAadhaarFrontData(): String {
        return aadhaarFrontData
    }

    fun getAadhaarBackData(): String {
        return aadhaarBackData
    }

    fun getAadhaarNumber(): String {
        return aadhaarNumber
    }

    /**
     * Returns the address as fetched, not the edited one that is sent; that one comes from
     * getAddress1.
     */
    fun getAddress(): String {
        return address
    }

    fun getAgentName(): String {
        return agentName
    }

    fun getCity(): String {
        return city
    }

    /**
     * Read by the empty-name check at save time, after the form text has been copied in.
     */
    fun getFirstName(): String {
        return firstName

    }

    fun getAddress1(): String {
        return address1
    }

    fun getPanNumber(): String {
        return panNumber
    }

    fun getPinCode(): String {
        return pinCode
    }

    /**
     * Nullable until showKycDialog has run. The picker callbacks apply !! to it, and any throw
     * there is caught by their try and printed.
     */
    fun getAadhaarBackImage(): ImageView? {
        return aadhaarBackImage
    }

    fun getAadhaarImage(): ImageView? {
        return aadhaarImage
    }

    fun getPanImage(): ImageView? {
        return panImage
    }

    fun getShopImage(): ImageView? {
        return shopImage
    }


    /**
     * Nullable type, but it is set in onCreate before any button can be tapped.
     */
    fun getStateMap(): HashMap<String, String>? {
        return stateMap
    }

    fun getPanImageData(): String {
        return panImageData
    }

    fun getShopImageData(): String {
        return shopImageData
    }


    /**
     * Item 0 takes the camera path and any other index the gallery path. Within each path,
     * pickerType picks the slot: pancard fills panImage and panImageData, aadhar fills
     * aadhaarImage and aadhaarFrontData, aadharback fills aadhaarBackImage and aadhaarBackData,
     * and shop fills shopImage and shopImageData. A pickerType that matches no branch does
     * nothing. The outer try also catches anything thrown from inside the inner catch blocks.
     */
    private fun pickImage(item: Int) {
        try {
            if (item == 0) { //Camera
                // The camera needs its own permission on top of the storage check done before the
                // chooser. If it is missing, the request is made and nothing opens, so the user
                // must choose Camera again after granting.
                permissions = arrayOf(Manifest.permission.CAMERA)

                if (!hasPermissions(this, *permissions)) {
                    ActivityCompat.requestPermissions(this, permissions, 1)
                } else {
                    when (pickerType) {
                        "pancard" -> {
                            try {
                                // ImagePickerBuilder is created with 1 on every camera branch and
                                // 0 on every gallery branch. The result listener and options are
                                // set before show.
                                val imagePickerBuilder = ImagePickerBuilder(this, 1)
                                imagePickerBuilder.setResultListener(object :
                                    ImagePickerBuilder.ImageResultListener {
                                    // The format check looks for the substring anywhere in the URI
                                    // text and is case-sensitive. For example, ".../photo.JPG"
                                    // fails and triggers the alert, while ".../a.png.txt" passes.
                                    // A null uri becomes the text "null", which fails the check,
                                    // so the uri!! below is only reached with a matching URI.
                                    override fun onImageSelected(uri: Uri?) {
                                        if (uri.toString().contains(".jpg") || uri.toString()
                                                .contains(".jpeg")
                                            || uri.toString().contains(".png")
                                        ) {
                                            try {
                                                // Any exception while opening, decoding, scaling or
                                                // encoding (a file that does not decode gives a
                                                // null bitmap) is caught here and the slot is left
                                                // as it was.
                                                val imageStream = contentResolver
                                                    .openInputStream(uri!!)
                                                val selectedImage =
                                                    BitmapFactory.decodeStream(imageStream)
                                                imageStream?.close()
                                                // Every accepted photo is resized so its longer side
                                                // is 400 pixels before it is shown or encoded, so
                                                // the Base64 size depends on that size and not on
                                                // the source file.
                                                var scaledBitmap =
                                                    scaleBitmap(selectedImage, 400)
                                                // The preview is set before encoding, so a throw
                                                // during encoding leaves the new preview on screen
                                                // while panImageData keeps its earlier value.
                                                getPanImage()!!.setImageBitmap(scaledBitmap)
                                                // The container is chosen by a ".png" substring.
                                                // Everything else that passed the check, meaning
                                                // .jpg or .jpeg, is encoded as JPEG. The quality of
                                                // 40 affects JPEG only, because Android ignores the
                                                // quality hint for lossless PNG.
                                                if (uri.toString().contains(".png")) {
                                                    setPanImageType("png")
                                                    setPanImageData(
                                                        encodeBitmapToBase64(
                                                            scaledBitmap,
                                                            Bitmap.CompressFormat.PNG,
                                                            40
                                                        )
                                                    )
                                                } else {
                                                    setPanImageType("jpg")
                                                    setPanImageData(
                                                        encodeBitmapToBase64(
                                                            scaledBitmap,
                                                            Bitmap.CompressFormat.JPEG,
                                                            40
                                                        )
                                                    )
                                                }
                                                // Forces the preview to 350 by 200 pixels, stretched
                                                // to fit, whatever the scaled bitmap's shape.
                                                setImageSize(350, 200, getPanImage()!!)
                                            } catch (e: Exception) {
                                                e.printStackTrace()
                                            }
                                        } else {
                                            showAlert(
                                                this@NPEditeProfile,
                                                "Support Only Image Formats(JPG,PNG)",
                                                R.drawable.nperror
                                            )
                                        }
                                    }
                                })
                                imagePickerBuilder.setFileName("PancardCard")
                                imagePickerBuilder.setTitle(resources.getString(R.string.app_name))
                                imagePickerBuilder.setToolbarColor(Color.CYAN)
                                // An empty cancel handler: backing out of the picker leaves the
                                // slot's preview and data as they were.
                                imagePickerBuilder.setCancelListener(object:
                                    ImagePickerBuilder.CancelListener {
                                    override fun onCancelled() {}

                                })
                                imagePickerBuilder.show()
                            } catch (e: Exception) {
                                e.printStackTrace()
                                // Shows the exception's own message. If that message is null, the
                                // !! throws NullPointerException from inside this catch, which
                                // reaches pickImage's outer catch and is only printed, so no alert
                                // appears.
                                showAlert(
                                    this@NPEditeProfile,
                                    e.message!!,
                                    R.drawable.nperror
                                )

                            }
                        }
                        "aadhar" -> {
                            // Same camera flow as the PAN branch, writing aadhaarImage and
                            // aadhaarFrontData. On failure it shows the fixed nperror_occured
                            // string instead of the exception message.
                            try {
                                val imagePickerBuilder = ImagePickerBuilder(this, 1)
                                imagePickerBuilder.setResultListener(object :
                                    ImagePickerBuilder.ImageResultListener {
                                    override fun onImageSelected(uri: Uri?) {
                                        if (uri.toString().contains(".jpg") || uri.toString()
                                                .contains(".jpeg")
                                            || uri.toString().contains(".png")
                                        ) {
                                            // The Aadhaar front slot follows the same steps:
                                            // decode, scale to 400, preview, encode at quality 40,
                                            // then size the view to 350 by 200.
                                            try {
                                                val imageStream = contentResolver
                                                    .openInputStream(uri!!)
                                                val selectedImage =
                                                    BitmapFactory.decodeStream(imageStream)
                                                imageStream?.close()
                                                var scaledBitmap =
                                                    scaleBitmap(selectedImage, 400)
                                                getAadhaarImage()!!.setImageBitmap(scaledBitmap)
                                                if (uri.toString().contains(".png")) {
                                                    setAadhaarImageType("png")
                                                    setAadhaarFrontData(
                                                        encodeBitmapToBase64(
                                                            scaledBitmap,
                                                            Bitmap.CompressFormat.PNG,
                                                            40
                                                        )
                                                    )
                                                } else {
                                                    setAadhaarImageType("jpg")
                                                    setAadhaarFrontData(
                                                        encodeBitmapToBase64(
                                                            scaledBitmap,
                                                            Bitmap.CompressFormat.JPEG,
                                                            40
                                                        )
                                                    )
                                                }
                                                setImageSize(350, 200, getAadhaarImage()!!)
                                            } catch (e: Exception) {
                                                e.printStackTrace()
                                            }
                                        } else {
                                            showAlert(
                                                this@NPEditeProfile,
                                                "Support Only Image Formats(JPG,PNG)",
                                                R.drawable.nperror
                                            )
                                        }
                                    }
                                })
                                imagePickerBuilder.setFileName("AadharCard")
                                imagePickerBuilder.setTitle(resources.getString(R.string.app_name))
                                imagePickerBuilder.setToolbarColor(Color.CYAN)
                                imagePickerBuilder.setCancelListener(object:
                                    ImagePickerBuilder.CancelListener {
                                    override fun onCancelled() {}

                                })
                                imagePickerBuilder.show()
                            } catch (e: Exception) {
                                e.printStackTrace()
                                showAlert(
                                    this@NPEditeProfile,
                                    resources.getString(
                                        R.string.nperror_occured
                                    ),
                                    R.drawable.nperror
                                )
                            }
                        }
                        "shop" -> {
                            // Same camera flow, writing shopImage and shopImageData, with the
                            // fixed error string on failure.
                            try {
                                val imagePickerBuilder = ImagePickerBuilder(this, 1)
                                imagePickerBuilder.setResultListener(object :
                                    ImagePickerBuilder.ImageResultListener {
                                    override fun onImageSelected(uri: Uri?) {
                                        if (uri.toString().contains(".jpg") || uri.toString()
                                                .contains(".jpeg")
                                            || uri.toString().contains(".png")
                                        ) {
                                            try {
                                                val imageStream = contentResolver
                                                    .openInputStream(uri!!)
                                                val selectedImage =
                                                    BitmapFactory.decodeStream(imageStream)
                                                imageStream?.close()
                                                var scaledBitmap =
                                                    scaleBitmap(selectedImage, 400)
                                                getShopImage()!!.setImageBitmap(scaledBitmap)
                                                if (uri.toString().contains(".png")) {
                                                    setShopImageType("png")
                                                    setShopImageData(
                                                        encodeBitmapToBase64(
                                                            scaledBitmap,
                                                            Bitmap.CompressFormat.PNG,
                                                            40
                                                        )
                                                    )
                                                } else {
                                                    setShopImageType("jpg")
                                                    setShopImageData(
                                                        encodeBitmapToBase64(
                                                            scaledBitmap,
                                                            Bitmap.CompressFormat.JPEG,
                                                            40
                                                        )
                                                    )
                                                }
                                                setImageSize(350, 200, getShopImage()!!)
                                            } catch (e: Exception) {
                                                e.printStackTrace()
                                            }
                                        } else {
                                            showAlert(
                                                this@NPEditeProfile,
                                                "Support Only Image Formats(JPG,PNG)",
                                                R.drawable.nperror
                                            )
                                        }
                                    }
                                })
                                imagePickerBuilder.setFileName("ShopImage")
                                imagePickerBuilder.setTitle(resources.getString(R.string.app_name))
                                imagePickerBuilder.setToolbarColor(Color.CYAN)
                                imagePickerBuilder.setCancelListener(object :
                                    ImagePickerBuilder.CancelListener {
                                    override fun onCancelled() {}

                                })
                                imagePickerBuilder.show()
                            } catch (e: Exception) {
                                e.printStackTrace()
                                showAlert(
                                    this@NPEditeProfile,
                                    resources.getString(
                                        R.string.nperror_occured
                                    ),
                                    R.drawable.nperror
                                )
                            }
                        }
                        "aadharback" -> {
                            // Same camera flow, writing aadhaarBackImage and aadhaarBackData, with
                            // the fixed error string on failure.
                            try {
                                val imagePickerBuilder = ImagePickerBuilder(this, 1)
                                imagePickerBuilder.setResultListener(object :
                                    ImagePickerBuilder.ImageResultListener {
                                    override fun onImageSelected(uri: Uri?) {
                                        if (uri.toString().contains(".jpg") || uri.toString()
                                                .contains(".jpeg")
                                            || uri.toString().contains(".png")
                                        ) {
                                            try {
                                                val imageStream = contentResolver
                                                    .openInputStream(uri!!)
                                                val selectedImage =
                                                    BitmapFactory.decodeStream(imageStream)
                                                imageStream?.close()
                                                val scaledBitmap =
                                                    scaleBitmap(selectedImage, 400)
                                                getAadhaarBackImage()!!.setImageBitmap(scaledBitmap)
                                                if (uri.toString().contains(".png")) {

                                                    setAadhaarBackImageType("png")
                                                    setAadhaarBackData(
                                                        encodeBitmapToBase64(
                                                            scaledBitmap,
                                                            Bitmap.CompressFormat.PNG,
                                                            40
                                                        )
                                                    )
                                                } else {

                                                    setAadhaarBackImageType("jpg")
                                                    setAadhaarBackData(
                                                        encodeBitmapToBase64(
                                                            scaledBitmap,
                                                            Bitmap.CompressFormat.JPEG,
                                                            40
                                                        )
                                                    )
                                                }
                                                setImageSize(350, 200, getAadhaarBackImage()!!)
                                            } catch (e: Exception) {
                                                e.printStackTrace()
                                            }
                                        } else {
                                            showAlert(
                                                this@NPEditeProfile,
                                                "Support Only Image Formats(JPG,PNG)",
                                                R.drawable.nperror
                                            )
                                        }
                                    }
                                })
                                imagePickerBuilder.setFileName("AadharBackCard")
                                imagePickerBuilder.setTitle(resources.getString(R.string.app_name))
                                imagePickerBuilder.setToolbarColor(Color.CYAN)
                                imagePickerBuilder.setCancelListener(object :
                                    ImagePickerBuilder.CancelListener {
                                    override fun onCancelled() {}

                                })
                                imagePickerBuilder.show()
                            } catch (e: Exception) {
                                e.printStackTrace()
                                showAlert(
                                    this@NPEditeProfile,
                                    resources.getString(
                                        R.string.nperror_occured
                                    ),
                                    R.drawable.nperror
                                )
                            }
                        }
                    }
                }
            } else {//Picker
                // The gallery path mirrors the camera path slot by slot, with builder flag 0 and
                // no camera permission check. Storage access was already confirmed before the
                // chooser opened.
                when (pickerType) {
                    "pancard" -> {
                        try {
                            // Gallery pick for the PAN slot. Results go through the same extension
                            // check, scaling and encoding as the camera branch.
                            val imagePickerBuilder = ImagePickerBuilder(this, 0)
                            imagePickerBuilder.setResultListener(object :
                                ImagePickerBuilder.ImageResultListener {
                                override fun onImageSelected(uri: Uri?) {
                                    if (uri.toString().contains(".jpg") || uri.toString()
                                            .contains(".jpeg")
                                        || uri.toString().contains(".png")
                                    ) {
                                        try {
                                            val imageStream = contentResolver
                                                .openInputStream(uri!!)
                                            val selectedImage =
                                                BitmapFactory.decodeStream(imageStream)
                                            imageStream?.close()
                                            val scaledBitmap =
                                                scaleBitmap(selectedImage, 400)
                                            getPanImage()!!.setImageBitmap(scaledBitmap)
                                            if (uri.toString().contains(".png")) {
                                                setPanImageType("png")
                                                setPanImageData(
                                                    encodeBitmapToBase64(
                                                        scaledBitmap,
                                                        Bitmap.CompressFormat.PNG,
                                                        40
                                                    )
                                                )
                                            } else {
                                                setPanImageType("jpg")
                                                setPanImageData(
                                                    encodeBitmapToBase64(
                                                        scaledBitmap,
                                                        Bitmap.CompressFormat.JPEG,
                                                        40
                                                    )
                                                )
                                            }
                                            setImageSize(350, 200, getPanImage()!!)
                                        } catch (e: Exception) {
                                            e.printStackTrace()
                                        }
                                    } else {
                                        showAlert(
                                            this@NPEditeProfile,
                                            "Support Only Image Formats(JPG,PNG)",
                                            R.drawable.nperror
                                        )
                                    }
                                }
                            })
                            imagePickerBuilder.setFileName("PancardCard")
                            imagePickerBuilder.setTitle(resources.getString(R.string.app_name))
                            imagePickerBuilder.setToolbarColor(Color.CYAN)
                            imagePickerBuilder.setCancelListener(object :
                                ImagePickerBuilder.CancelListener {
                                override fun onCancelled() {}

                            })
                            imagePickerBuilder.show()
                        } catch (e: Exception) {
                            e.printStackTrace()
                            // As on the camera path, a null exception message makes this !! throw
                            // into pickImage's outer catch, so no alert is shown.
                            showAlert(
                                this@NPEditeProfile,
                                e.message!!,
                                R.drawable.nperror
                            )
                        }
                    }
                    "aadhar" -> {
                        try {
                            // Gallery pick for the Aadhaar front slot, writing aadhaarImage and
                            // aadhaarFrontData.
                            val imagePickerBuilder = ImagePickerBuilder(this, 0)
                            imagePickerBuilder.setResultListener(object :
                                ImagePickerBuilder.ImageResultListener {
                                override fun onImageSelected(uri: Uri?) {
                                    if (uri.toString().contains(".jpg") || uri.toString()
                                            .contains(".jpeg")
                                        || uri.toString().contains(".png")
                                    ) {
                                        try {
                                            val imageStream = contentResolver
                                                .openInputStream(uri!!)
                                            val selectedImage =
                                                BitmapFactory.decodeStream(imageStream)
                                            imageStream?.close()
                                            var scaledBitmap = scaleBitmap(selectedImage, 400)
                                            getAadhaarImage()!!.setImageBitmap(scaledBitmap)
                                            if (uri.toString().contains(".png")) {
                                                setAadhaarImageType("png")
                                                setAadhaarFrontData(
                                                    encodeBitmapToBase64(
                                                        scaledBitmap,
                                                        Bitmap.CompressFormat.PNG,
                                                        40
                                                    )
                                                )
                                            } else {
                                                setAadhaarImageType("jpg")
                                                setAadhaarFrontData(
                                                    encodeBitmapToBase64(
                                                        scaledBitmap,
                                                        Bitmap.CompressFormat.JPEG,
                                                        40
                                                    )
                                                )
                                            }
                                            setImageSize(350, 200, getAadhaarImage()!!)
                                        } catch (e: Exception) {
                                            e.printStackTrace()
                                        }
                                    } else {
                                        showAlert(
                                            this@NPEditeProfile,
                                            "Support Only Image Formats(JPG,PNG)",
                                            R.drawable.nperror
                                        )
                                    }
                                }
                            })
                            imagePickerBuilder.setFileName("AadharCard")
                            imagePickerBuilder.setTitle(resources.getString(R.string.app_name))
                            imagePickerBuilder.setToolbarColor(Color.CYAN)
                            imagePickerBuilder.setCancelListener(object :
                                ImagePickerBuilder.CancelListener {
                                override fun onCancelled() {}

                            })
                            imagePickerBuilder.show()
                        } catch (e: Exception) {
                            e.printStackTrace()
                            showAlert(
                                this@NPEditeProfile,
                                resources.getString(
                                    R.string.nperror_occured
                                ),
                                R.drawable.nperror
                            )
                        }
                    }
                    "shop" -> {
                        try {
                            // Gallery pick for the shop slot, writing shopImage and shopImageData.
                            val imagePickerBuilder = ImagePickerBuilder(this, 0)
                            imagePickerBuilder.setResultListener(object :
                                ImagePickerBuilder.ImageResultListener {
                                override fun onImageSelected(uri: Uri?) {
                                    if (uri.toString().contains(".jpg") || uri.toString()
                                            .contains(".jpeg")
                                        || uri.toString().contains(".png")
                                    ) {
                                        try {
                                            val imageStream = contentResolver
                                                .openInputStream(uri!!)
                                            val selectedImage =
                                                BitmapFactory.decodeStream(imageStream)
                                            imageStream?.close()
                                            var scaledBitmap = scaleBitmap(selectedImage, 400)
                                            getShopImage()!!.setImageBitmap(scaledBitmap)
                                            if (uri.toString().contains(".png")) {
                                                setShopImageType("png")
                                                setShopImageData(
                                                    encodeBitmapToBase64(
                                                        scaledBitmap,
                                                        Bitmap.CompressFormat.PNG,
                                                        40
                                                    )
                                                )
                                            } else {
                                                setShopImageType("jpg")
                                                setShopImageData(
                                                    encodeBitmapToBase64(
                                                        scaledBitmap,
                                                        Bitmap.CompressFormat.JPEG,
                                                        40
                                                    )
                                                )
                                            }
                                            setImageSize(350, 200, getShopImage()!!)
                                        } catch (e: Exception) {
                                            e.printStackTrace()
                                        }
                                    } else {
                                        showAlert(
                                            this@NPEditeProfile,
                                            "Support Only Image Formats(JPG,PNG)",
                                            R.drawable.nperror
                                        )
                                    }
                                }
                            })
                            imagePickerBuilder.setFileName("ShopImage")
                            imagePickerBuilder.setTitle(resources.getString(R.string.app_name))
                            imagePickerBuilder.setToolbarColor(Color.CYAN)
                            imagePickerBuilder.setCancelListener(object :
                                ImagePickerBuilder.CancelListener {
                                override fun onCancelled() {}

                            })
                            imagePickerBuilder.show()
                        } catch (e: Exception) {
                            e.printStackTrace()
                            showAlert(
                                this@NPEditeProfile,
                                resources.getString(
                                    R.string.nperror_occured
                                ),
                                R.drawable.nperror
                            )
                        }
                    }
                    "aadharback" -> {
                        try {
                            // Gallery pick for the Aadhaar back slot, writing aadhaarBackImage and
                            // aadhaarBackData.
                            val imagePickerBuilder = ImagePickerBuilder(this, 0)
                            imagePickerBuilder.setResultListener(object :
                                ImagePickerBuilder.ImageResultListener {
                                override fun onImageSelected(uri: Uri?) {
                                    if (uri.toString().contains(".jpg") || uri.toString()
                                            .contains(".jpeg")
                                        || uri.toString().contains(".png")
                                    ) {
                                        try {
                                            val imageStream = contentResolver
                                                .openInputStream(uri!!)
                                            val selectedImage =
                                                BitmapFactory.decodeStream(imageStream)
                                            imageStream?.close()
                                            val scaledBitmap =
                                                scaleBitmap(selectedImage, 400)
                                            getAadhaarBackImage()!!.setImageBitmap(scaledBitmap)
                                            if (uri.toString().contains(".png")) {

                                                setAadhaarBackImageType("png")
                                                setAadhaarBackData(
                                                    encodeBitmapToBase64(
                                                        scaledBitmap,
                                                        Bitmap.CompressFormat.PNG,
                                                        40
                                                    )
                                                )
                                            } else {

                                                setAadhaarBackImageType("jpg")
                                                setAadhaarBackData(
                                                    encodeBitmapToBase64(
                                                        scaledBitmap,
                                                        Bitmap.CompressFormat.JPEG,
                                                        40
                                                    )
                                                )
                                            }
                                            setImageSize(350, 200, getAadhaarBackImage()!!)
                                        } catch (e: Exception) {
                                            e.printStackTrace()
                                        }
                                    } else {
                                        showAlert(
                                            this@NPEditeProfile,
                                            "Support Only Image Formats(JPG,PNG)",
                                            R.drawable.nperror
                                        )
                                    }
                                }
                            })
                            imagePickerBuilder.setFileName("AadharBackCard")
                            imagePickerBuilder.setTitle(resources.getString(R.string.app_name))
                            imagePickerBuilder.setToolbarColor(Color.CYAN)
                            imagePickerBuilder.setCancelListener(object :
                                ImagePickerBuilder.CancelListener {
                                override fun onCancelled() {}

                            })
                            imagePickerBuilder.show()
                        } catch (e: Exception) {
                            e.printStackTrace()
                            showAlert(
                                this@NPEditeProfile,
                                resources.getString(
                                    R.string.nperror_occured
                                ),
                                R.drawable.nperror
                            )
                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Checks each permission against this activity and returns false at the first one not granted.
     * Below API 21 it returns true without checking, and an empty list also gives true.
     */
    private fun hasPermissions(context: NPEditeProfile, vararg permissions: String): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            for (permission in permissions) {
                if (ContextCompat.checkSelfPermission(
                        this,
                        permission
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    return false
                }
            }
        }
        return true
    }


    /**
     * Compresses the bitmap into memory and Base64-encodes the bytes with Base64.DEFAULT, which
     * pads with = and inserts a line break every 76 characters. For example, 3000 compressed bytes
     * become 4000 characters plus about 53 line breaks, and those breaks are carried into the XML
     * request.
     */
    fun encodeBitmapToBase64(
        image: Bitmap,
        compressFormat: Bitmap.CompressFormat,
        quality: Int
    ): String {
        val byteArrayOS = ByteArrayOutputStream()
        image.compress(compressFormat, quality, byteArrayOS)
        return Base64.encodeToString(byteArrayOS.toByteArray(), Base64.DEFAULT)
    }


    // Keeps the aspect ratio and scales the longer side to longerSide
    fun scaleBitmap(bitmap: Bitmap, longerSide: Int): Bitmap {
        var width = 0
        var height = 0
        val aspectRatio: Float = bitmap.width.toFloat() / bitmap.height
        // Worked example: 1000x500 gives aspectRatio = 2.0, so 400x200, and 500x1000 gives 0.5, so
        // 200x400. A square image takes the else branch and becomes 400x400. toInt truncates, so
        // 700x300 gives aspectRatio = 2.333 and a height of 171.
        if (aspectRatio > 1) {
            height = (longerSide / aspectRatio).toInt()
            width = longerSide
        } else {
            height = longerSide
            width = (longerSide * aspectRatio).toInt()
        }
        // The filter flag true smooths the result. Small images are enlarged as well: 200x100
        // becomes 400x200. An extreme ratio such as 4000x1 truncates the height to 0, and
        // createScaledBitmap then throws IllegalArgumentException, which the picker's try catches,
        // leaving the slot unchanged.
        return Bitmap.createScaledBitmap(bitmap, width, height, true)
    }

    /**
     * Writes the width and height straight into the view's existing layout params, as raw pixels
     * rather than dp, so the on-screen size varies with screen density. FIT_XY ignores the aspect
     * ratio: a 400x400 preview shown at 350 by 200 is squeezed vertically.
     */
    private fun setImageSize(
        width: Int,
        height: Int,
        resultImageView: ImageView
    ) {
        resultImageView.layoutParams.height = height
        resultImageView.layoutParams.width = width
        resultImageView.scaleType = ImageView.ScaleType.FIT_XY
    }

}
