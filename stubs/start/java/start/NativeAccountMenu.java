// Stand-in for the game's native account library (libffge_accounts), which draws the account menu and isn't to be had:
// a Robolectric shadow of AccountAccess's two native methods, bound where org.zalsato.nativeclient is instrumented
// (there Robolectric makes System.loadLibrary a no-op). startNative opens the menu, which adopts a reservation and asks
// to restore the remembered session; the start and tests fill in the menu's forms through submit and signOut; each
// nativeResult is kept and printed as one line.
package start;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.zalsato.nativeclient.AccountAccess;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Implements(AccountAccess.class)
public class NativeAccountMenu {
    /** Every nativeResult as "status message savedServer", in order. */
    public static final List<String> results = Collections.synchronizedList(new ArrayList<>());
    private static int reservation;

    @Implementation
    protected static void startNative() {
        open();
    }

    /** Opens the menu under a new reservation and asks to restore the remembered session. */
    public static void open() {
        AccountAccess.request(++reservation, 0, 0, 0, "", "", "", "");
        AccountAccess.request(reservation, 5, 0, 0, "", "", "", "");
    }

    /** Sends one filled-in form of the open menu: action, mode, language and the fields as typed. */
    public static void submit(int action, int mode, int language, String email, String password, String confirmation, String code) {
        AccountAccess.request(reservation, action, mode, language, email, password, confirmation, code);
    }

    /** Signs out, keeping the account, and opens the menu again. */
    public static boolean signOut() {
        boolean done = AccountAccess.forgetSession();
        open();
        return done;
    }

    @Implementation
    protected static void nativeResult(int request, int status, String message, String savedServer) {
        String result = (status + " " + message + " " + savedServer).trim();
        results.add(result);
        System.out.println("nativeResult " + result);
    }
}
