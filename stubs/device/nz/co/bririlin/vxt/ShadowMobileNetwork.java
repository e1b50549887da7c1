// Device stand-in (stubs/, see README): the mobile network answering USSD/MMI codes, as a shadow of
// TelephonyManager.sendUssdRequest that answers on the handler it is given. A well-formed MMI code
// (*, #, *#, ** or ## with a service code, optional *-separated information, then #) succeeds with a
// reply that says what was done; anything else fails with USSD_RETURN_FAILURE.
package nz.co.bririlin.vxt;

import android.os.Handler;
import android.telephony.TelephonyManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Implements(TelephonyManager.class)
public class ShadowMobileNetwork extends ShadowTelephonyManager {
  private static final Pattern MMI = Pattern.compile("(\\*#|\\*\\*|##|\\*|#)(\\d{2,3})((?:\\*[^*#]*)*)#");
  private static final Map<String, String> PROCEDURES = Map.of(
          "*", "activated", "#", "deactivated", "*#", "interrogated", "**", "registered", "##", "erased");

  @Implementation
  protected void sendUssdRequest(String ussdRequest, TelephonyManager.UssdResponseCallback callback, Handler handler) {
    Matcher mmi = MMI.matcher(ussdRequest);
    handler.post(() -> {
      if (!mmi.matches()) {
        callback.onReceiveUssdResponseFailed(realTelephonyManager, ussdRequest, TelephonyManager.USSD_RETURN_FAILURE);
        return;
      }
      String information = mmi.group(3).isEmpty() ? "" : " for " + mmi.group(3).substring(1).replace("*", ", ");
      callback.onReceiveUssdResponse(realTelephonyManager, ussdRequest,
              "Service " + mmi.group(2) + " " + PROCEDURES.get(mmi.group(1)) + information);
    });
  }
}
