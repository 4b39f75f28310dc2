package jp.co.obnodex.oam.authentication.pap;

import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
import com.sun.identity.authentication.spi.AMPostAuthProcessInterface;
import com.sun.identity.authentication.spi.AuthenticationException;
import com.sun.identity.shared.debug.Debug;
import com.sun.identity.shared.encode.Base64;

import java.nio.ByteBuffer;
import java.security.DigestException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Random;
import java.util.ResourceBundle;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The class for saving user & password to session store
 * when login request sent from ProxyAuthenticator Agent.
 */
public class AuthProxyPAP implements AMPostAuthProcessInterface {

    // HttpServletRequest param key for "UserID"
    private static final String REQ_PARAM_USERID = "IDToken1";
    // HttpServletRequest param key for "UserPass"
    private static final String REQ_PARAM_PASSWORD = "IDToken2";
    // Session property name for "UserPass"
    private static final String SESSION_PROP_PASSWORD = "Password";
    // Session property name for "ProxyAgent Header"
    private static final String SESSION_PROP_AUTHORIZATION = "AuthorizationData";
    // Properties file name
    private static final String CONF_FILE = "AuthProxyPAP";
    // AES key for encrypting userpass
    private static final String CONF_AES_PASSWORD = "AESPassword";
    // flag whether uesrpass encryption is enable
    private static final String CONF_ENCRYPT_PASSWORD = "EncryptPassword";
    // flag whether "ProxyAgent Header" encryption is enable
    private static final String CONF_ENCRYPT_AUTHORIZATION =
            "EncryptAuthorizationData";
    // log file name
    private static final String DEBUG_FILE = "AuthProxyPAP";

    private static Debug debug = Debug.getInstance(DEBUG_FILE);

    // salt length
    private static final int ORG_SALT_LENGTH = 2;
    // salt
    private static final String KEY_SALT_VALUE = "12345678";

    // properties data
    private Map<String, String> config = null;

    // AES cipher object
    private Cipher cipher = null;


    /**
     * Request Successed processing
     * @param loginParams HttpServletRequest attributes
     * @param req HttpServletRequest object
     * @param res HttpServletResponse object
     * @param sso SSOToken object
     */
    @Override
    public void onLoginSuccess(@SuppressWarnings("rawtypes") Map loginParams,
            HttpServletRequest req, HttpServletResponse res, SSOToken sso)
            throws AuthenticationException {
        if (debug.messageEnabled()) {
            debug.message("AuthProxyPAP.onLoginSuccess called");
        }

        try {
            // request is empty
            if (req == null) { return; }

            if (config == null) {
                config = new HashMap<String, String>();
                try {
                    ResourceBundle rb = ResourceBundle.getBundle(CONF_FILE);
                    config.put(CONF_AES_PASSWORD,
                            rb.getString(CONF_AES_PASSWORD));
                    config.put(CONF_ENCRYPT_PASSWORD,
                            rb.getString(CONF_ENCRYPT_PASSWORD));
                    config.put(CONF_ENCRYPT_AUTHORIZATION,
                            rb.getString(CONF_ENCRYPT_AUTHORIZATION));
                } catch (MissingResourceException e) {
                    debug.error(e.getMessage());
                }
            }

            // ID parameter is empty
            String userID = req.getParameter(REQ_PARAM_USERID);
            if (userID == null || userID.isEmpty()) {
                if (debug.messageEnabled()) {
                    debug.message("UserID is Empty");
                }
                return;
            }

            // Password parameter is empty
            String userPass = req.getParameter(REQ_PARAM_PASSWORD);
            if (userPass == null || userPass.isEmpty()) {
                if (debug.messageEnabled()) {
                    debug.message("Password is Empty");
                }
                return;
            }

            // user pass processing
            String sessionPass = userPass;
            boolean isEncriptPasswd =
                    Boolean.valueOf(config.get(CONF_ENCRYPT_PASSWORD));
            if (isEncriptPasswd) {
                byte[] bytePass = addSaltValue(sessionPass.getBytes());
                sessionPass = encrypt(bytePass);
                // uesrpass encryption is failure
                if (sessionPass == null) {
                    return;
                }
                // add encrypted string prefix
                sessionPass = "{encrypt}" + sessionPass;
            }

            // set userpass to session store
            sso.setProperty(SESSION_PROP_PASSWORD, sessionPass);

            // generate ProxyAgent Header
            String authData = userID + ":" + userPass;
            authData = "Basic " + Base64.encode(authData.getBytes());

            // authorization processing
            boolean isEncriptAuthorization =
                    Boolean.valueOf(config.get(CONF_ENCRYPT_AUTHORIZATION));
            if (isEncriptAuthorization) {
                byte[] byteAuth = addSaltValue(authData.getBytes());
                authData = encrypt(byteAuth);
                // authorization encryption is failure
                if (authData == null) {
                    return;
                }
                // add encrypted string prefix
                authData = "{encrypt}" + authData;
            }

            // set ProxyAgent Header to session store
            sso.setProperty(SESSION_PROP_AUTHORIZATION, authData);
        } catch (SSOException ssoe) {
            debug.error("Unable to set property");
        }
    }

    /**
     * Request Failured processing
     * @param loginParams HttpServletRequest attributes
     * @param req HttpServletRequest object
     * @param res HttpServletResponse object
     */
    @Override
    public void onLoginFailure(@SuppressWarnings("rawtypes") Map loginParams,
            HttpServletRequest req, HttpServletResponse res)
            throws AuthenticationException {

        if (debug.messageEnabled()) {
            debug.message("AuthProxyPAP.onLoginFailure called");
        }
    }

    /**
     * Logout processing
     * @param req HttpServletRequest object
     * @param res HttpServletResponse object
     * @param sso SSOToken object
     */
    @Override
    public void onLogout(HttpServletRequest req, HttpServletResponse res,
            SSOToken sso) throws AuthenticationException {

        if (debug.messageEnabled()) {
            debug.message("AuthProxyPAP.onLogout called");
        }
    }

    /**
     * The method to encrypt with AES
     * @param target bytes to encrypt
     */
    private String encrypt(byte[] target) {

        String result = null;
        try {
            // first use, generate cipher
            if (cipher == null) {
                cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                // generate key & iv apply openssl derivation
                byte[] key = new byte[16];
                byte[] iv = new byte[16];
                if (!openSSLBytesToKey(key, iv)) {
                    return null;
                }
                cipher.init(Cipher.ENCRYPT_MODE,
                        new SecretKeySpec(key, "AES"),
                        new IvParameterSpec(iv));
            }
            byte[] enc = cipher.doFinal(target);
            // convert to Base64 encoded
            result = Base64.encode(enc);

        } catch (NoSuchAlgorithmException e) {
            debug.error(e.getMessage());
        } catch (IllegalBlockSizeException e) {
            debug.error(e.getMessage());
        } catch (BadPaddingException e) {
            debug.error(e.getMessage());
        } catch (NoSuchPaddingException e) {
            debug.error(e.getMessage());
        } catch (InvalidKeyException e) {
            debug.error(e.getMessage());
        } catch (InvalidAlgorithmParameterException e) {
            debug.error(e.getMessage());
        }

        return result;
    }

    /**
     * The method to add salt for encrypting
     * @param target bytes to prefix with random salt bytes
     */
    private byte[] addSaltValue(byte[] target) {

        // generate random salt
        byte[] randomBytes = new byte[ORG_SALT_LENGTH];
        Random rand = new Random();
        rand.nextBytes(randomBytes);

        // generate salt + target byte array
        ByteBuffer bytebuffer =
                ByteBuffer.allocate(target.length + ORG_SALT_LENGTH);
        bytebuffer.put(randomBytes);
        bytebuffer.put(target);

        return bytebuffer.array();
    }

    /**
     * The method to calculate key & iv for encrypting
     * with AES applying openssl derivation
     *
     * key/iv generate logic as OpenSSL EVP_BytesToKey with MD5:
     * each block is MD5(previous block + password + salt),
     * repeated until key and iv are filled
     * @param key buffer receiving the derived key
     * @param iv buffer receiving the derived iv
     */
    private boolean openSSLBytesToKey(byte[] key, byte[] iv) {

        int count = 1;
        byte[] salt = KEY_SALT_VALUE.getBytes();
        int keyLen = key.length;
        int ivLen = iv.length;
        byte[] dk = new byte[keyLen + ivLen];

        try {
            MessageDigest md = MessageDigest.getInstance ("MD5");
            byte[] pw = config.get(CONF_AES_PASSWORD).getBytes();

            int hashLen = md.getDigestLength ();
            for (int pos = 0; pos < dk.length; pos += hashLen) {
                md.update(dk, 0, pos);
                md.update(pw);
                md.update(salt);
                md.digest(dk, pos, hashLen);
                for (int i = 1; i < count; i++) {
                    md.update(dk);
                    md.digest(dk, pos, hashLen);
                }
            }
        } catch (NoSuchAlgorithmException e) {
            debug.error(e.getMessage());
            return false;
        } catch (DigestException e) {
            debug.error(e.getMessage());
            return false;
        }

        System.arraycopy(dk, 0, key, 0, keyLen);
        System.arraycopy(dk, keyLen, iv, 0, ivLen);

        return true;
    }
}
