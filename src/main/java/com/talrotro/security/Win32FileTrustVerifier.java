/*
 * Checks a file in two steps: WinVerifyTrust verifies the signature, and then the signer
 * certificate's name is compared with the expected publisher. isTrusted builds a WinTrustData that
 * points at the file through a WinTrustFileInfo. It runs the verify action, which leaves a state
 * handle in hWVTStateData. On success, signerName follows that handle through the provider data
 * and the first signer to its certificate and reads the certificate's display name. Once the
 * verify call has returned, the finally block repeats the call on the same data with the close
 * action. Wintrust and Crypt32Names are JNA bindings for functions JNA's platform classes do not
 * provide.
 */
package com.talrotro.security;

import com.jalvelio.config.WindowsCondition;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.WString;
import com.sun.jna.platform.win32.Guid;
import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIOptions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Component;

/**
 * Trusts a file when Windows verifies its Authenticode signature (WinVerifyTrust, generic verify
 * policy, no user interface) and the signer certificate's display name is the publisher.
 */
@Component
@Conditional(WindowsCondition.class)
public class Win32FileTrustVerifier implements FileTrustVerifier {
    private static final Logger LOGGER = LoggerFactory.getLogger(Win32FileTrustVerifier.class);

    /**
     * The action identifier passed to both the verify call and the closing call; both calls must
     * use the same one.
     */
    private static final Guid.GUID WINTRUST_ACTION_GENERIC_VERIFY_V2 =
            Guid.GUID.fromString("{00AAC56B-CD44-11D0-8CC2-00C04FC295EE}");
    private static final int WTD_UI_NONE = 2;
    private static final int WTD_REVOKE_NONE = 0;
    private static final int WTD_CHOICE_FILE = 1;
    private static final int WTD_STATEACTION_VERIFY = 1;
    private static final int WTD_STATEACTION_CLOSE = 2;
    private static final int CERT_NAME_SIMPLE_DISPLAY_TYPE = 4;

    @Override
    public boolean isTrusted(String path, String publisher) {
        // Each call builds its own structure, so the state handle written back into it belongs to
        // this verification alone.
        WinTrustData data = new WinTrustData(path);
        // JNA writes the structure to native memory before the call and reads it back afterwards,
        // which is how hWVTStateData receives the handle that signerName and the closing call use.
        // Zero means the signature verified; any other value is logged in hex.
        int status = Wintrust.INSTANCE.WinVerifyTrust(WinBase.INVALID_HANDLE_VALUE, WINTRUST_ACTION_GENERIC_VERIFY_V2, data);
        try {
            if (status != 0) {
                LOGGER.warn("The signature of {} is not trusted (WinVerifyTrust 0x{})", path, Integer.toHexString(status));
                return false;
            }
            // Runs before the finally block, while the state handle is still open.
            String signer = signerName(data.hWVTStateData);
            // Exact, case-sensitive comparison; a signer whose name cannot be read comes back as
            // an empty string and fails here unless the publisher is also empty.
            if (!publisher.equals(signer)) {
                LOGGER.warn("{} is signed by \"{}\", not \"{}\"", path, signer, publisher);
                return false;
            }
            return true;
        } finally {
            // The verify action keeps the signature state until it is closed.
            data.dwStateAction = WTD_STATEACTION_CLOSE;
            // Reuses the same structure with only the state action changed, so the handle that the
            // verify call wrote back is the one released.
            Wintrust.INSTANCE.WinVerifyTrust(WinBase.INVALID_HANDLE_VALUE, WINTRUST_ACTION_GENERIC_VERIFY_V2, data);
        }
    }

    /**
     * Walks provider data, then signer 0 without countersigner, then certificate 0 of that
     * signer's chain. A null at any step ends the walk and returns an empty string instead of a
     * name.
     */
    private static String signerName(WinNT.HANDLE stateData) {
        Pointer providerData = Wintrust.INSTANCE.WTHelperProvDataFromStateData(stateData);
        Pointer signer = providerData == null ? null : Wintrust.INSTANCE.WTHelperGetProvSignerFromChain(providerData, 0, false, 0);
        Pointer providerCert = signer == null ? null : Wintrust.INSTANCE.WTHelperGetProvCertFromChain(signer, 0);
        if (providerCert == null) {
            return "";
        }
        // CRYPT_PROVIDER_CERT: a DWORD size, then the certificate context, aligned to a pointer.
        Pointer certContext = providerCert.getPointer(Native.POINTER_SIZE);
        // Holds at most 255 name characters plus the terminating null.
        char[] name = new char[256];
        // The length is the number of characters written, so a 4-character name returns 5 and the
        // string takes chars 0 to 3.
        int length = Crypt32Names.INSTANCE.CertGetNameString(certContext, CERT_NAME_SIMPLE_DISPLAY_TYPE, 0, null, name, name.length);
        // The length counts the terminating null; 1 means no name.
        return length <= 1 ? "" : new String(name, 0, length - 1);
    }

    @Structure.FieldOrder({ "cbStruct", "pcwszFilePath", "hFile", "pgKnownSubject" })
    public static class WinTrustFileInfo extends Structure implements Structure.ByReference {
        public int cbStruct;
        public WString pcwszFilePath;
        public WinNT.HANDLE hFile;
        public Pointer pgKnownSubject;

        // cbStruct is set from size() after the fields are declared, giving the native side the
        // byte size of this JNA layout.
        WinTrustFileInfo(String path) {
            pcwszFilePath = new WString(path);
            cbStruct = size();
        }
    }

    /**
     * The field order must match the native WINTRUST_DATA layout, because JNA lays the fields out
     * in exactly this order.
     */
    @Structure.FieldOrder({ "cbStruct", "pPolicyCallbackData", "pSIPClientData", "dwUIChoice", "fdwRevocationChecks",
            "dwUnionChoice", "pFile", "dwStateAction", "hWVTStateData", "pwszURLReference", "dwProvFlags", "dwUIContext",
            "pSignatureSettings" })
    public static class WinTrustData extends Structure {
        public int cbStruct;
        public Pointer pPolicyCallbackData;
        public Pointer pSIPClientData;
        public int dwUIChoice = WTD_UI_NONE;
        public int fdwRevocationChecks = WTD_REVOKE_NONE;
        public int dwUnionChoice = WTD_CHOICE_FILE;
        public WinTrustFileInfo pFile;
        public int dwStateAction = WTD_STATEACTION_VERIFY;
        public WinNT.HANDLE hWVTStateData;
        public WString pwszURLReference;
        public int dwProvFlags;
        public int dwUIContext;
        public Pointer pSignatureSettings;

        // The defaults select a file subject, no user interface and the verify action; isTrusted
        // changes only dwStateAction afterwards, for the close call.
        WinTrustData(String path) {
            pFile = new WinTrustFileInfo(path);
            cbStruct = size();
        }
    }

    /** The Wintrust functions, which JNA does not map. */
    interface Wintrust extends StdCallLibrary {
        /**
         * Loaded when the interface is first used. W32APIOptions.DEFAULT_OPTIONS maps the calls to
         * the wide-character functions, which fits the WString file path.
         */
        Wintrust INSTANCE = Native.load("Wintrust", Wintrust.class, W32APIOptions.DEFAULT_OPTIONS);

        int WinVerifyTrust(WinNT.HANDLE hWnd, Guid.GUID pgActionID, WinTrustData pWVTData);

        Pointer WTHelperProvDataFromStateData(WinNT.HANDLE hStateData);

        Pointer WTHelperGetProvSignerFromChain(Pointer pProvData, int idxSigner, boolean fCounterSigner, int idxCounterSigner);

        Pointer WTHelperGetProvCertFromChain(Pointer pSgnr, int idxCert);
    }

    /** CertGetNameString, which JNA's Crypt32 lacks. */
    interface Crypt32Names extends StdCallLibrary {
        Crypt32Names INSTANCE = Native.load("Crypt32", Crypt32Names.class, W32APIOptions.DEFAULT_OPTIONS);

        int CertGetNameString(Pointer pCertContext, int dwType, int dwFlags, Pointer pvTypePara, char[] pszNameString, int cchNameString);
    }
}
