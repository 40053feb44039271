/*
 * Gives a screen two strong-biometric prompts, ShowLogin and ShowSave, which report back through
 * FinishListener. It also encrypts and decrypts strings with AES/CBC/PKCS7 keys that it creates on
 * first use. Encryption output is the Base64 ciphertext and the Base64 IV joined by a comma, and
 * decryption splits that pair apart again. The saved-password pair of methods runs on throwaway
 * instances and needs no prompt. The preference accessors and the in-memory login flag work apart
 * from the keystore path.
 */
package com.ralnorel.bet;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.concurrent.Executor;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * Shows BiometricPrompt dialogs for login and save, encrypts strings with AES keys held in
 * AndroidKeyStore (one for these credentials, one for the password the login form remembers), and
 * keeps a saved flag, a user and a password in the "PREFERENCES" SharedPreferences. Build must run
 * before any preference accessor, or sharedPreferences is still null.
 */
public class BiometricHelper {

    /**
     * Replaced on every ShowLogin or ShowSave call, so only the latest prompt and its info are
     * kept.
     */
    private BiometricPrompt.PromptInfo promptInfo;
    private BiometricPrompt biometricPrompt;

    /**
     * Held in memory only, not in preferences, so every new instance starts with false.
     */
    boolean loginFromBiometrics = false;

    /**
     * Receives true after a recognised strong biometric and false after any error, including
     * cancel. A rejected attempt alone does not call it.
     */
    public interface FinishListener{
        void onFinish(boolean pass);
    }




    /**
     * Provider name used both to open the keystore and to make KeyGenerator create keys inside it.
     */
    private static String KeyStoreId = "AndroidKeyStore";
    /**
     * Alias of the prompt-protected key that encript and decript use.
     */
    private static String SecretKeyName = "SecretKey";
    // The key of the password the login form remembers, which it fills in without a prompt.
    private static String SavedPasswordKeyName = "SavedPasswordKey";

    /**
     * Builds a new prompt bound to mainActivity and shows it at once, with callbacks on the main
     * thread through the main executor. A finger or face that is not recognised only reaches
     * onAuthenticationFailed, which leaves the dialog open and does not call the listener.
     */
    public void ShowLogin(Context context, FragmentActivity mainActivity, Translations translations, final FinishListener listener) {
        try {
            executor = ContextCompat.getMainExecutor(context);

            biometricPrompt = new BiometricPrompt(mainActivity,
                    executor, new BiometricPrompt.AuthenticationCallback() {
                @Override
                public void onAuthenticationError(int errorCode,
                                                  @NonNull CharSequence errString) {

                // Only ERROR_CANCELED touches the cancel counter; every other error just reports
                // false.
                if(errorCode == BiometricPrompt.ERROR_CANCELED)
                    setCanceled(getCanceled() + 1);

                    super.onAuthenticationError(errorCode, errString);
                    listener.onFinish(false);
                }

                @Override
                public void onAuthenticationSucceeded(
                        @NonNull BiometricPrompt.AuthenticationResult result) {
                    super.onAuthenticationSucceeded(result);

                    // A success resets the cancel count before reporting true.
                    setCanceled(0);
                    listener.onFinish(true);


                }

                @Override
                public void onAuthenticationFailed() {
                    super.onAuthenticationFailed();

                }
            });

            // Allowing BIOMETRIC_STRONG alone excludes the device credential, so the builder
            // requires negative button text and build throws without it.
            promptInfo = new BiometricPrompt.PromptInfo.Builder()
                    .setTitle(translations.get(context.getString(R.string.biometrics_load)))
                    .setNegativeButtonText(translations.get(context.getString(R.string.cancel)))
                    .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                    .build();

            // An exception from the builder or from authenticate is caught and dropped below, and
            // the listener is then never called.
            biometricPrompt.authenticate(promptInfo);
        }catch (Exception E){

        }
    }


    /**
     * Same prompt and callbacks as ShowLogin, but with the biometrics_save title and a
     * cancel-count check first. On that early return, or on an exception (whose trace is printed),
     * the listener is not called.
     */
    public void ShowSave(Context context, FragmentActivity mainActivity, Translations translations, final FinishListener listener) {
        try {
            // Two or more recorded cancels suppress the prompt entirely.
            if(getCanceled() >= 2)
                return;
            try {
                executor = ContextCompat.getMainExecutor(context);

                biometricPrompt = new BiometricPrompt(mainActivity,
                        executor, new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationError(int errorCode,
                                                      @NonNull CharSequence errString) {

                        if (errorCode == BiometricPrompt.ERROR_CANCELED)
                            setCanceled(getCanceled() + 1);

                        super.onAuthenticationError(errorCode, errString);
                        listener.onFinish(false);
                    }

                    @Override
                    public void onAuthenticationSucceeded(
                            @NonNull BiometricPrompt.AuthenticationResult result) {
                        super.onAuthenticationSucceeded(result);

                        setCanceled(0);
                        listener.onFinish(true);


                    }

                    @Override
                    public void onAuthenticationFailed() {
                        super.onAuthenticationFailed();

                    }
                });

                promptInfo = new BiometricPrompt.PromptInfo.Builder()
                        .setTitle(translations.get(context.getString(R.string.biometrics_save)))
                        .setNegativeButtonText(translations.get(context.getString(R.string.cancel)))
                        .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                        .build();

                biometricPrompt.authenticate(promptInfo);
            } catch (Exception x) {
                x.printStackTrace();
            }
        }catch (Exception E)
        {
            E.printStackTrace();
        }
    }



    /**
     * Wraps encryptSecretInformation with SecretKeyName. Once the key's authentication window has
     * passed, cipher.init throws a subtype of InvalidKeyException.
     */
    public String encript(String text) throws IOException, CertificateException, NoSuchAlgorithmException, UnrecoverableKeyException, InvalidKeyException, NoSuchPaddingException, BadPaddingException, KeyStoreException, IllegalBlockSizeException {
        return encryptSecretInformation(text, SecretKeyName);
    }

    /**
     * Input must be the comma-joined pair that encript produced with the same key.
     */
    public String decript(String text) throws IOException, CertificateException, NoSuchAlgorithmException, UnrecoverableKeyException, InvalidKeyException, NoSuchPaddingException, BadPaddingException, KeyStoreException, IllegalBlockSizeException, InvalidAlgorithmParameterException {
        return decryptSecretInformation(text, SecretKeyName);
    }

    /**
     * As encript and decript, with a key that needs no prompt: for the password the login form
     * remembers.
     */
    public static String encriptSavedPassword(String text) throws IOException, CertificateException, NoSuchAlgorithmException, UnrecoverableKeyException, InvalidKeyException, NoSuchPaddingException, BadPaddingException, KeyStoreException, IllegalBlockSizeException {
        // A fresh instance is enough, since encryption reads only the keystore and none of this
        // object's fields.
        return new BiometricHelper().encryptSecretInformation(text, SavedPasswordKeyName);
    }

    public static String decriptSavedPassword(String text) throws IOException, CertificateException, NoSuchAlgorithmException, UnrecoverableKeyException, InvalidKeyException, NoSuchPaddingException, BadPaddingException, KeyStoreException, IllegalBlockSizeException, InvalidAlgorithmParameterException {
        return new BiometricHelper().decryptSecretInformation(text, SavedPasswordKeyName);
    }

    /**
     * Creates the key inside AndroidKeyStore under the spec's alias. The key is not returned;
     * getSecretKey later fetches it by alias.
     */
    private void generateSecretKey(KeyGenParameterSpec keyGenParameterSpec) throws NoSuchProviderException, NoSuchAlgorithmException, InvalidAlgorithmParameterException {

        KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KeyStoreId);
        keyGenerator.init(keyGenParameterSpec);
        keyGenerator.generateKey();
    }

    private void generateSecretKey() throws NoSuchProviderException, NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        // This key can only encrypt and decrypt, and only with CBC and PKCS7 padding.
        generateSecretKey(new KeyGenParameterSpec.Builder(
                SecretKeyName,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                .setUserAuthenticationRequired(true)
                .setUserAuthenticationValidityDurationSeconds(60)
                .build());
    }

    /**
     * Returns the AES key stored under keyName and creates it on first use.
     */
    private SecretKey getSecretKey(String keyName) throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException, UnrecoverableKeyException {

        // Opens a new KeyStore handle on each call. Entries persist in AndroidKeyStore across
        // calls and app restarts, so each alias is generated only once.
        KeyStore keyStore = KeyStore.getInstance(KeyStoreId);

        // Before the keystore can be accessed, it must be loaded.
        keyStore.load(null);

        // Generate the key if it does not already exist
        if (keyStore.getKey(keyName, null) == null) {
            try {
                // The biometric key is usable only for 60 seconds after the user authenticated
                // (a strong biometric prompt or the screen lock), so encript and decript follow a
                // successful prompt; the saved-password key needs no user authentication. Block
                // mode and padding must match getCipher, or cipher.init rejects the key. If
                // generation throws, the error is only printed and the getKey below returns null.
                if (keyName.equals(SecretKeyName)) {
                    generateSecretKey();
                } else {
                    generateSecretKey(new KeyGenParameterSpec.Builder(
                            keyName,
                            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                            .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                            .build());
                }
                // Reloads the store before the new key is read back by alias.
                keyStore.load(null);
            }catch (Exception exx)
            {
                exx.printStackTrace();
            }
        }

        return ((SecretKey)keyStore.getKey(keyName, null));
    }

    /**
     * Builds the transformation AES/CBC/PKCS7Padding and returns a new Cipher on each call, so
     * encryption and decryption never share an instance.
     */
    private Cipher getCipher() throws NoSuchPaddingException, NoSuchAlgorithmException {
        return Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                + KeyProperties.BLOCK_MODE_CBC + "/"
                + KeyProperties.ENCRYPTION_PADDING_PKCS7);
    }


    public void setLoginFromBiometrics(boolean b) {
        this.loginFromBiometrics = b;
    }
    public boolean getLoginFromBiometrics() {
        return loginFromBiometrics;
    }

    /**
     * False until setSaved(true) has been applied.
     */
    public boolean getSaved() {
        return sharedPreferences.getBoolean("BO_HLDDSISALLL", false);
    }

    public void setSaved(boolean b) {

        SharedPreferences.Editor edited = sharedPreferences.edit();

        edited.putBoolean("BO_HLDDSISALLL", b);

        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // the getter sees the change immediately.
        edited.apply();
    }

    /**
     * Returns the empty string when no user was stored.
     */
    public String getUser() {
        return sharedPreferences.getString("BO_HLDDSISAgLLLJSD", "");
    }

    public void setUser(String user) {

        SharedPreferences.Editor edited = sharedPreferences.edit();

        edited.putString("BO_HLDDSISAgLLLJSD", user);

        edited.apply();
    }

    /**
     * Returns the empty string when nothing was stored. No encryption happens here, so the value
     * comes back exactly as setPassword wrote it.
     */
    public String getPassword() {
        return sharedPreferences.getString("BO_HLDDSISALLLJSDKLLD", "");

    }

    public void setPassword(String password) {

        SharedPreferences.Editor edited = sharedPreferences.edit();

        edited.putString("BO_HLDDSISALLLJSDKLLD", password);

        edited.apply();
    }



    public void ShowMessage(Context context, String message) {

    }

    public  int getCanceled() {
        return 0;
    }

    public  void setCanceled(int i) {

    }



             /**
              * Main-thread executor; Build sets it, and each Show method sets it again before
              * creating its prompt.
              */
             private Executor executor;
             private SharedPreferences sharedPreferences;

            /**
             * Turns the result of canAuthenticate, called without an authenticator type, into a
             * readable status string. Codes outside the four listed get the default text, and an
             * exception gives a message ending with the exception's message.
             */
            public static String Debug(Context context, FragmentActivity mainActivity) {
                String result = "";
                try {
                    BiometricManager biometricManager = BiometricManager.from(context);
                    switch (biometricManager.canAuthenticate()) {
                        case BiometricManager.BIOMETRIC_SUCCESS:
                            result = "BIOMETRIC_SUCCESS";
                            break;
                        case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
                            result = "No biometric features available on this device.";
                            break;
                        case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
                            result = "Biometric features are currently unavailable.";
                            break;
                        case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
                            result = "The user hasn't associated any biometric credentials with their account.";
                            break;
                        default:
                            result = "Opa";
                            break;
                    }
                } catch (Exception x) {
                    result = "BIOMETRIC exeption " + x.getMessage();
                }

                return result;
            }


            /**
             * Returns true only for BIOMETRIC_SUCCESS with a strong biometric, the kind the prompts
             * ask for; every other result, or an exception, gives false.
             */
            public static boolean CanUse(Context context) {
                boolean result = false;
                try {
                    BiometricManager biometricManager = BiometricManager.from(context);
                    // There is no default branch, so any other status leaves result false with
                    // nothing logged.
                    switch (biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)) {
                        case BiometricManager.BIOMETRIC_SUCCESS:
                            Log.d("MY_APP_TAG", "App can authenticate using biometrics.");
                            result = true;
                            break;
                        case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
                            Log.d("MY_APP_TAG", "No biometric features available on this device.");
                            break;
                        case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
                            Log.d("MY_APP_TAG", "Biometric features are currently unavailable.");
                            break;
                        case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
                            Log.d("MY_APP_TAG", "The user hasn't associated " + "any biometric credentials with their account.");
                            break;
                    }
                } catch (Exception x) {
                    x.printStackTrace();
                }
                return  result;

            }

            /**
             * Opens the private PREFERENCES file through mainActivity and caches the main
             * executor. If this throws, the trace is printed and both fields keep their previous
             * values.
             */
            public void Build(Context context, FragmentActivity mainActivity) {

                try {

                    sharedPreferences = mainActivity.getSharedPreferences("PREFERENCES", Context.MODE_PRIVATE);
                    executor = ContextCompat.getMainExecutor(context);


                }catch(Exception x)
                {
                    x.printStackTrace();
                }
            }

            private String encryptSecretInformation(String secretInformation, String keyName) throws NoSuchAlgorithmException, NoSuchPaddingException, UnrecoverableKeyException, CertificateException, KeyStoreException, IOException, BadPaddingException, IllegalBlockSizeException, InvalidKeyException {
                // Exceptions are unhandled for getCipher() and getSecretKey().
                Cipher cipher =getCipher();
                SecretKey secretKey = getSecretKey(keyName);
                // No IV is passed, so the keystore cipher generates a random one; getIV below
                // reads it so that decryption can reuse it.
                cipher.init(Cipher.ENCRYPT_MODE, secretKey);

                // PKCS7 pads to whole 16-byte AES blocks: 5 bytes of text give 16 bytes of
                // ciphertext, and 16 bytes give 32.
                byte[] encryptedBytes = cipher.doFinal(secretInformation.getBytes(Charset.defaultCharset()));

                // Base64 never produces a comma, so the comma cleanly separates the ciphertext
                // from the IV. With Base64.DEFAULT, each part also ends in a line break.
                return Base64.encodeToString(encryptedBytes, Base64.DEFAULT) + "," + Base64.encodeToString(cipher.getIV(), Base64.DEFAULT);
            }

            private String decryptSecretInformation(String encryptedData, String keyName)  throws NoSuchAlgorithmException, NoSuchPaddingException, UnrecoverableKeyException, CertificateException, KeyStoreException, IOException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException, InvalidAlgorithmParameterException {
                // Exceptions are unhandled for getCipher() and getSecretKey().
                String[] arr = encryptedData.split(",");

                Cipher cipher = getCipher();
                SecretKey secretKey = getSecretKey(keyName);
                // arr[1] is the IV that encryption wrote. Input without a comma leaves only
                // arr[0], and indexing arr[1] throws ArrayIndexOutOfBoundsException.
                cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(Base64.decode(arr[1], Base64.DEFAULT)));


                // A key or IV other than the ones used to encrypt typically fails the padding
                // check here with BadPaddingException.
                byte[] encryptedBytes = cipher.doFinal(Base64.decode(arr[0], Base64.DEFAULT));

                return new  String(encryptedBytes, StandardCharsets.UTF_8);
            }
        }
