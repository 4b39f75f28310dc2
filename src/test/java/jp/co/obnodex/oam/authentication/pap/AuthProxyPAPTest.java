/*
 * Unit tests for the AuthProxyPAP login callbacks, using Mockito mocks of the servlet request and
 * session token. A successful login should store an encrypted password and a Basic authorization
 * header on the token. Missing credentials or a session error should stop the callback early.
 * Login failure and logout should only write debug lines. The helpers build a fake login request
 * and undo the password encryption with the fixed key and IV.
 */
package jp.co.obnodex.oam.authentication.pap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;

import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
import com.sun.identity.shared.debug.Debug;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServletRequest;

import org.junit.Test;
import org.mockito.ArgumentCaptor;

public class AuthProxyPAPTest {

    // openssl enc -aes-128-cbc -md md5 -S 3132333435363738 -pass pass:ChangeThisPassword -P
    private static final String KEY = "CE97C925CEC5D1CD2C79BBCA4CA463C7";
    private static final String IV = "16535AE2676A1A49B3CC4C75C3053B68";

    /**
     * Only the IDToken1 (user) and IDToken2 (password) parameters are stubbed, so any other
     * parameter the callback reads comes back null.
     */
    private static HttpServletRequest request(String user, String pass) {
        HttpServletRequest req = mock(HttpServletRequest.class);
        when(req.getParameter("IDToken1")).thenReturn(user);
        when(req.getParameter("IDToken2")).thenReturn(pass);
        return req;
    }

    /**
     * Reads two hex digits per byte, so "0aff" gives {10, -1}; an odd trailing digit is ignored.
     */
    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    /**
     * The stored value must carry the 9-character "{encrypt}" prefix; the rest is Base64 of the
     * AES/CBC ciphertext.
     */
    private static String decrypt(String value) throws Exception {
        assertTrue(value, value.startsWith("{encrypt}"));
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(hex(KEY), "AES"),
                new IvParameterSpec(hex(IV)));
        byte[] plain = c.doFinal(Base64.getDecoder().decode(value.substring(9)));
        // The test expects two leading bytes before the UTF-8 password in the decrypted value, and
        // skips them.
        return new String(Arrays.copyOfRange(plain, 2, plain.length), "UTF-8");
    }

    @Test
    public void loginSuccessStoresPasswordAndAuthorizationAsSettingsSay() throws Exception {
        AuthProxyPAP pap = new AuthProxyPAP();
        String[][] users = {{"alice", "secret"}, {"bob", "a longer pass phrase"}};
        for (String[] u : users) {
            // Each user gets a fresh token mock, so each verify sees only that user's two
            // setProperty calls.
            SSOToken sso = mock(SSOToken.class);
            pap.onLoginSuccess(null, request(u[0], u[1]), null, sso);
            ArgumentCaptor<String> pass = ArgumentCaptor.forClass(String.class);
            verify(sso).setProperty(eq("Password"), pass.capture());
            assertEquals(u[1], decrypt(pass.getValue()));
            // The expected header is "Basic " plus Base64 of user, a colon, and password, all in
            // UTF-8.
            verify(sso).setProperty("AuthorizationData", "Basic "
                    + Base64.getEncoder().encodeToString((u[0] + ":" + u[1]).getBytes("UTF-8")));
        }
    }

    @Test
    public void loginWithoutUserOrPasswordStoresNothing() throws Exception {
        AuthProxyPAP pap = new AuthProxyPAP();
        // One token is shared by all three calls, so a property set by any of them would fail the
        // final check.
        SSOToken sso = mock(SSOToken.class);
        pap.onLoginSuccess(null, null, null, sso);
        pap.onLoginSuccess(null, request("", "secret"), null, sso);
        pap.onLoginSuccess(null, request("alice", ""), null, sso);
        verifyNoInteractions(sso);
    }

    @Test
    public void sessionErrorStopsWithoutAuthorization() throws Exception {
        SSOToken sso = mock(SSOToken.class);
        // Every setProperty throws, and the call must not propagate it. Because AuthorizationData
        // is never attempted, the callback must stop after the failed Password write.
        doThrow(new SSOException("expired")).when(sso).setProperty(anyString(), anyString());
        new AuthProxyPAP().onLoginSuccess(null, request("alice", "secret"), null, sso);
        verify(sso, never()).setProperty(eq("AuthorizationData"), anyString());
    }

    @Test
    public void loginFailureAndLogoutWriteDebugLineOnly() throws Exception {
        // Message level is needed for the "called" lines to reach the debug file.
        Debug.getInstance("AuthProxyPAP").setDebug(Debug.MESSAGE);
        File file = new File(System.getProperty("com.iplanet.services.debug.directory"), "AuthProxyPAP");
        // Only the bytes appended after this length are read, so earlier runs' log lines cannot
        // satisfy the assertion.
        long start = file.length();
        AuthProxyPAP pap = new AuthProxyPAP();
        HttpServletRequest req = mock(HttpServletRequest.class);
        SSOToken sso = mock(SSOToken.class);
        pap.onLoginFailure(null, req, null);
        pap.onLogout(req, null, sso);
        RandomAccessFile log = new RandomAccessFile(file, "r");
        byte[] added = new byte[(int) (log.length() - start)];
        log.seek(start);
        log.readFully(added);
        log.close();
        String text = new String(added, "UTF-8");
        assertTrue(text, text.contains("AuthProxyPAP.onLoginFailure called")
                && text.contains("AuthProxyPAP.onLogout called"));
        // Both callbacks may only log and must leave the request and token untouched.
        verifyNoInteractions(req, sso);
    }
}
