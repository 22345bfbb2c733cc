/*
 * Parses a server XML envelope into status, error, JSON body and app-update fields, then answers
 * questions about it through case-insensitive checks against the constants below. setEnvelope
 * resets every field with clean and walks the XML with a SAX handler that copies each element's
 * text into the matching field. It then rejects the envelope if the status is unknown or equals
 * ERROR. While parsing, an ErrorCode element can also change stored login state through LoginDAO,
 * so parsing has effects beyond this object.
 */
package com.lannezo.droid.core.net;

import android.content.Context;
import android.util.Xml;

import com.lannezo.droid.core.dao.LoginDAO;
import com.lannezo.droid.core.utils.Utils;

import java.io.Serializable;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PogoServletResponse implements Serializable {

    /**
     * Values expected in the MessageType element, read back by hasServerRuntimeError and
     * hasServerBusinessError.
     */
    public static final String BUSINESS_ERROR = "BUSINESS_ERROR";
    public static final String RUNTIME_ERROR = "RUNTIME_ERROR";
    /**
     * Values accepted for ExecutionStatus by hasValidStatus; of these, only ERROR makes
     * setEnvelope throw.
     */
    public static final String SUCCESS = "SUCCESS";
    public static final String SUCCESS_WITH_APPUPDATE = "SUCCESS_WITH_APPUPDATE";
    public static final String ERROR = "ERROR";

    /**
     * Values expected in the ErrorCode element. They are compared as strings, so a code of "1"
     * matches none of them; only "01" marks an expired token.
     */
    public static final String ERROR_CODE_GENERAL = "00";
    public static final String ERROR_CODE_TOKEN_EXPIRED = "01";
    public static final String ERROR_CODE_CHANGE_PASSWORD = "02";
    public static final String ERROR_CODE_ACCESS_DENIED = "03";

    private static final long serialVersionUID = 1L;

    private String status;
    private String errorType;
    private String errorMessage;
    private String errorCode;

    private String appUpdateMandatory;
    private String appUpdateDownloadURL;
    private String appUpdateAppVersion;
    private String appUpdateDescription;

    /**
     * Raw text of the EnvelopJSONBody element, stored without being parsed here.
     */
    private String jsonString;

    /**
     * Resets every field to an empty string rather than null. After setEnvelope, an element
     * missing from the envelope therefore reads as "", and the null checks below matter only for a
     * fresh object or a setter given null.
     */
    public void clean() {
        status = "";
        errorType = "";
        errorMessage = "";
        errorCode = "";
        jsonString = "";

        appUpdateMandatory = "";
        appUpdateDownloadURL = "";
        appUpdateAppVersion = "";
        appUpdateDescription = "";
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getErrorType() {
        return errorType;
    }

    public void setErrorType(String errorType) {
        this.errorType = errorType;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getJsonString() {
        return jsonString;
    }

    public void setJsonString(String jsonString) {
        this.jsonString = jsonString;
    }

    public String getAppUpdateMandatory() {
        return appUpdateMandatory;
    }

    public void setAppUpdateMandatory(String appUpdateMandatory) {
        this.appUpdateMandatory = appUpdateMandatory;
    }

    public String getAppUpdateDownloadURL() {
        return appUpdateDownloadURL;
    }

    public void setAppUpdateDownloadURL(String appUpdateDownloadURL) {
        this.appUpdateDownloadURL = appUpdateDownloadURL;
    }

    public String getAppUpdateAppVersion() {
        return appUpdateAppVersion;
    }

    public void setAppUpdateAppVersion(String appUpdateAppVersion) {
        this.appUpdateAppVersion = appUpdateAppVersion;
    }

    public String getAppUpdateDescription() {
        return appUpdateDescription;
    }

    public void setAppUpdateDescription(String appUpdateDescription) {
        this.appUpdateDescription = appUpdateDescription;
    }

    /**
     * Parses envelope and fills this object. The context is used only for the LoginDAO calls made
     * when an ErrorCode arrives. Parse failures and both status checks surface as a
     * PogoServletException carrying the original message.
     */
    public void setEnvelope(final Context context, String envelope) throws PogoServletException {
        try {
            // Clearing first keeps values from an envelope parsed earlier by this same object from
            // carrying over into this one.
            clean();
            final StringBuilder sb = new StringBuilder();
            Xml.parse(envelope, new DefaultHandler() {
                public void startElement(String uri, String localName, String name, Attributes attributes) {
                    // Each new element starts with an empty buffer, so a parent element that ends
                    // after child elements sees only the text after its last child.
                    sb.setLength(0);
                }

                // SAX may deliver one text node in several chunks, so chunks are appended rather
                // than assigned.
                public void characters(char[] ch, int start, int length) throws SAXException {
                    String s = String.copyValueOf(ch, start, length);
                    sb.append(s);
                }

                public void endElement(String uri, String localName, String name)
                        throws SAXException {
                    String contents = sb.toString();
                    sb.setLength(0);
                    // Elements whose collected text Utils.stringIsNullOrEmpty rejects are skipped,
                    // so an empty tag never overwrites a value already set.
                    if (Utils.stringIsNullOrEmpty(contents)) {
                        return;
                    }

                    // Element names are matched ignoring case; unlisted elements are ignored.
                    if (localName.equalsIgnoreCase("ExecutionStatus")) {
                        setStatus(contents);
                    } else if (localName.equalsIgnoreCase("EnvelopJSONBody")) {
                        setJsonString(contents);
                    } else if (localName.equalsIgnoreCase("MessageType")) {
                        setErrorType(contents);
                    } else if (localName.equalsIgnoreCase("ErrorMessage")) {
                        setErrorMessage(contents);
                    } else if (localName.equalsIgnoreCase("ErrorCode")) {
                        // The code is stored before the checks because mustChangePassword and
                        // isTokenExpired read it back through the getter. For example, "01" makes
                        // isTokenExpired true, and the login token is cleared immediately during
                        // parsing, even if the envelope fails validation afterwards.
                        setErrorCode(contents);

                        if (mustChangePassword()) {
                            LoginDAO.getInstance().setMustChangePassword(context, true);
                        }

                        if (isTokenExpired()) {
                            LoginDAO.getInstance().clearLoginToken(context, false);
                        }

                    } else if (localName.equalsIgnoreCase("Mandatory")) {
                        setAppUpdateMandatory(contents);
                    } else if (localName.equalsIgnoreCase("DownloadURL")) {
                        setAppUpdateDownloadURL(contents);
                    } else if (localName.equalsIgnoreCase("appVersion")) {
                        setAppUpdateAppVersion(contents);
                    } else if (localName.equalsIgnoreCase("Description")) {
                        setAppUpdateDescription(contents);
                    }

                }
            });

            // Runs after parsing. A missing ExecutionStatus leaves status as "" from clean, which
            // fails this check.
            if (!hasValidStatus()) {
                throw new Exception("Status not suported: " + getStatus());
            }

            // A status of ERROR, in any case, becomes an exception whose message is the parsed
            // ErrorMessage, which is "" if the envelope had none.
            if (hasServerError()) {
                throw new Exception(getErrorMessage());
            }
        } catch (Exception e) {
            throw new PogoServletException(e.getMessage(), e);
        }
    }

    /**
     * True only for SUCCESS, ERROR or SUCCESS_WITH_APPUPDATE, ignoring case, so "success" also
     * passes.
     */
    public boolean hasValidStatus() {
        String statusResult = getStatus();
        if (statusResult == null) {
            return false;
        }

        if (statusResult.equalsIgnoreCase(PogoServletResponse.SUCCESS) ||
                statusResult.equalsIgnoreCase(PogoServletResponse.ERROR)
                || statusResult.equalsIgnoreCase(PogoServletResponse.SUCCESS_WITH_APPUPDATE)) {
            return true;
        } else {
            return false;
        }
    }

    public boolean hasServerError() {
        String statusResult = getStatus();
        if (statusResult != null) {
            return statusResult.equalsIgnoreCase(PogoServletResponse.ERROR);
        } else {
            return false;
        }
    }

    public boolean hasServerRuntimeError() {
        String errorTypeServer = getErrorType();
        if (errorTypeServer != null) {
            return errorTypeServer.equalsIgnoreCase(PogoServletResponse.RUNTIME_ERROR);
        } else {
            return false;
        }
    }

    public boolean hasServerBusinessError() {
        String errorTypeServer = getErrorType();
        if (errorTypeServer != null) {
            return errorTypeServer.equalsIgnoreCase(PogoServletResponse.BUSINESS_ERROR);
        } else {
            return false;
        }
    }

    public boolean isTokenExpired() {
        String errorCodeServer = getErrorCode();
        if (errorCodeServer != null) {
            return errorCodeServer.equalsIgnoreCase(PogoServletResponse.ERROR_CODE_TOKEN_EXPIRED);
        } else {
            return false;
        }
    }

    public boolean mustChangePassword() {
        String errorCodeServer = getErrorCode();
        if (errorCodeServer != null) {
            return errorCodeServer.equalsIgnoreCase(PogoServletResponse.ERROR_CODE_CHANGE_PASSWORD);
        } else {
            return false;
        }
    }

    /**
     * True when the parsed ErrorCode is "03". Unlike codes "01" and "02", it triggers no LoginDAO
     * call during parsing.
     */
    public boolean isAccessDedied() {
        String errorCodeServer = getErrorCode();
        if (errorCodeServer != null) {
            return errorCodeServer.equalsIgnoreCase(PogoServletResponse.ERROR_CODE_ACCESS_DENIED);
        } else {
            return false;
        }
    }

    /**
     * True for SUCCESS_WITH_APPUPDATE in any case; the four appUpdate fields then hold whatever
     * the matching elements carried.
     */
    public boolean hasAppUpdate() {
        String statusResult = getStatus();
        if (statusResult != null) {
            return statusResult.equalsIgnoreCase(PogoServletResponse.SUCCESS_WITH_APPUPDATE);
        } else {
            return false;
        }
    }

    /**
     * Only the text "1" counts as mandatory; "true", "yes" or an empty value all give false.
     */
    public boolean isAppUpdateMandatory() {
        String appUpdateMandatory = getAppUpdateMandatory();
        if (appUpdateMandatory != null) {
            return appUpdateMandatory.equalsIgnoreCase("1");
        } else {
            return false;
        }
    }
}
