/*
 * Signs in, requests account deletion, and captures the deletion code the backend prints to
 * standard output. It then checks that a wrong code is refused and the right one accepted, and
 * that the old password no longer signs in.
 */
package app.sesame;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * A12: the account is deleted with the code the backend mails (here printed), after a wrong code is
 * refused; the e-mail can't sign in again.
 */
public class DeleteAccountTest extends PhoneTest {
    @Test
    public void deleteTheAccountWithItsCode() throws Exception {
        signIn("leaving@example.com", "secret-pass1");
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Standard output is swapped for an auto-flushing buffer so the printed code can be
        // searched; the finally block restores it even when the wait fails.
        System.setOut(new PrintStream(printed, true));
        try {
            AppState.Holder.requestAccountDelete();
            assertTrue(((ResultEvent<?>) next(e -> e instanceof ResultEvent && ((ResultEvent<?>) e).requestCode == 1573)).success);
        } finally {
            System.setOut(out);
        }
        Matcher code = Pattern.compile("deletion code for leaving@example.com: (\\d{6})").matcher(printed.toString());
        assertTrue(code.find());

        // Same choice as for sign-up codes: a six-digit code guaranteed to differ from the
        // captured one.
        AppState.Holder.deleteAccount("000000".equals(code.group(1)) ? "000001" : "000000");
        assertFalse(((ResultEvent<?>) next(e -> e instanceof ResultEvent && ((ResultEvent<?>) e).requestCode == 1574)).success);
        AppState.Holder.deleteAccount(code.group(1));
        assertTrue(((ResultEvent<?>) next(e -> e instanceof ResultEvent && ((ResultEvent<?>) e).requestCode == 1574)).success);

        AppState.Holder.logout();
        // Clears queued results so an event left from the earlier sign-in can't satisfy the wait
        // for the refused login.
        events.clear();
        AppState.Holder.passwordLogin("leaving@example.com", "secret-pass1");
        assertFalse(((ResultEvent<?>) next(e -> e instanceof ResultEvent && ((ResultEvent<?>) e).requestCode == 1543)).success);
    }
}
