// Stand-in for a fingerprint RD service app (the device's UIDAI registered-device service, not
// available here). It answers in.gov.uidai.rdservice.fp.INFO with RD_SERVICE_INFO (status READY)
// and DEVICE_INFO, and in.gov.uidai.rdservice.fp.CAPTURE with PID_DATA built from the PID_OPTIONS
// it gets. info() and capture() give the same answers without starting the activity.
package rdservice;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

public class RdServiceActivity extends Activity {
    public static final String ACTION_INFO = "in.gov.uidai.rdservice.fp.INFO";
    public static final String ACTION_CAPTURE = "in.gov.uidai.rdservice.fp.CAPTURE";
    private static final String SERIAL = "STANDIN0001";
    private static final String DEVICE_INFO = "<DeviceInfo dpId=\"STANDIN.DP\" rdsId=\"STANDIN.RD.001\""
            + " rdsVer=\"1.0.0\" dc=\"" + SERIAL + "\" mi=\"STANDIN-FP\">"
            + "<additional_info><Param name=\"srno\" value=\"" + SERIAL + "\"/></additional_info></DeviceInfo>";
    private static final SecureRandom RANDOM = new SecureRandom();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        setResult(RESULT_OK, ACTION_CAPTURE.equals(request.getAction())
                ? capture(request.getStringExtra("PID_OPTIONS")) : info());
        finish();
    }

    /** The answer to INFO: the service status and the device description. */
    public static Intent info() {
        return new Intent()
                .putExtra("RD_SERVICE_INFO", "<RDService status=\"READY\" info=\"Stand-in fingerprint RD service\">"
                        + "<Interface id=\"DEVICEINFO\" path=\"" + ACTION_INFO + "\"/>"
                        + "<Interface id=\"CAPTURE\" path=\"" + ACTION_CAPTURE + "\"/></RDService>")
                .putExtra("DEVICE_INFO", DEVICE_INFO);
    }

    /**
     * The answer to CAPTURE: a PidData with errCode 0 holding fCount fresh finger samples of
     * fType, with pidVer, wadh and posh taken from the options; errCode 999 if the options cannot
     * be read. There is no UIDAI key here, so the Pid block is Base64-encoded, not encrypted.
     */
    public static Intent capture(String pidOptions) {
        String pidData;
        try {
            Element opts = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(pidOptions)))
                    .getElementsByTagName("Opts").item(0);
            String fCount = attr(opts, "fCount", "1");
            String fType = attr(opts, "fType", "0");
            StringBuilder bios = new StringBuilder();
            for (int i = 0; i < Integer.parseInt(fCount); i++) {
                // The RD specification uses fType 2 for FMR and FIR together, but here it also
                // gives only FMR. Each Bio is 64 random bytes rather than a finger template.
                bios.append("<Bio type=\"").append("1".equals(fType) ? "FIR" : "FMR").append("\" posh=\"")
                        .append(TextUtils.htmlEncode(attr(opts, "posh", "UNKNOWN"))).append("\">")
                        .append(Base64.encodeToString(randomBytes(64), Base64.NO_WRAP)).append("</Bio>");
            }
            String pid = "<Pid ts=\"" + new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT).format(new Date())
                    + "\" ver=\"" + TextUtils.htmlEncode(attr(opts, "pidVer", "2.0"))
                    + "\" wadh=\"" + TextUtils.htmlEncode(attr(opts, "wadh", "")) + "\"><Bios>" + bios + "</Bios></Pid>";
            byte[] pidBytes = pid.getBytes(StandardCharsets.UTF_8);
            pidData = "<PidData><Resp errCode=\"0\" errInfo=\"Capture Success\" fCount=\"" + TextUtils.htmlEncode(fCount)
                    + "\" fType=\"" + TextUtils.htmlEncode(fType) + "\" iCount=\"0\" pCount=\"0\"/>" + DEVICE_INFO
                    + "<Skey>" + Base64.encodeToString(randomBytes(32), Base64.NO_WRAP) + "</Skey>"
                    + "<Hmac>" + Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(pidBytes), Base64.NO_WRAP)
                    + "</Hmac><Data type=\"X\">" + Base64.encodeToString(pidBytes, Base64.NO_WRAP) + "</Data></PidData>";
        } catch (Exception e) {
            pidData = "<PidData><Resp errCode=\"999\" errInfo=\"" + TextUtils.htmlEncode("Invalid PidOptions: " + e)
                    + "\" fCount=\"0\" fType=\"0\" iCount=\"0\" pCount=\"0\"/></PidData>";
        }
        return new Intent().putExtra("PID_DATA", pidData);
    }

    private static String attr(Element element, String name, String fallback) {
        String value = element.getAttribute(name);
        return value.isEmpty() ? fallback : value;
    }

    private static byte[] randomBytes(int count) {
        byte[] bytes = new byte[count];
        RANDOM.nextBytes(bytes);
        return bytes;
    }
}
