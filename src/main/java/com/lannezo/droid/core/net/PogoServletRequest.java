/*
 * Holds the header fields and optional JSON body of one servlet call and renders them as the XML
 * envelope that the connection task posts. The constructor gathers app id, app version, login
 * token, device data and locale once, so values that change later are not picked up. Only the
 * token and the servlet name have setters. getEnvelope writes the header fields in a fixed order
 * and wraps the JSON in a CDATA section.
 */
package com.lannezo.droid.core.net;

import android.content.Context;
import android.content.res.Resources;

import com.lannezo.droid.core.R;
import com.lannezo.droid.core.dao.LoginDAO;
import com.lannezo.droid.core.utils.Utils;

/**
 * Headers da Requisição.
 *
 */
public class PogoServletRequest {

  
  private String userSessionToken;
  private String pogoServletName; 
  private String appId    = "";
  private String appVersion = "";
  private String deviceId;
  private String deviceModel; 
  private String deviceOSVersion;
  private String culture;
  private String uiCulture;
  /**
   * Sent as-is inside CDATA; null or empty means the envelope has no body element.
   */
  private String jsonString; //dados de cada servlet em jsonstring
  private Context context;

  /**
   * Construtor
   * @param nomeDoServlet
   */
  public PogoServletRequest(Context context, String nomeDoServlet) {
      // Delegates with a null JSON string, which gives a header-only envelope.
      this(context, nomeDoServlet, null);
  }
  
  /**
   * Construtor
   * @param nomeDoServlet
   * @param jsonString
   */
  public PogoServletRequest(Context context, String nomeDoServlet, String jsonString) {
    Resources resources = context.getResources();
    
    this.context = context;
    pogoServletName = nomeDoServlet;
    appId = resources.getString(R.string.pogo_core_app_id);
    appVersion = Utils.getAppVersion(this.context);

    // Read from LoginDAO at construction, so a later login does not change this request unless
    // setUserSessionToken is called.
    String token = LoginDAO.getInstance().getLoginToken(context);
    setUserSessionToken(token);    
    
    deviceId = Utils.getDevideId(this.context);
    deviceModel = Utils.getDeviceModel(); 
    deviceOSVersion = Utils.getDeviceOSVersion();
    // Both culture and uiCulture take the same locale value.
    culture = Utils.getLocale();
    uiCulture = Utils.getLocale();
    this.jsonString = jsonString;

  }

  /**
   * Retorna user Session Token
   * @return userSessionToken
   */
  public String getUserSessionToken() {
    return userSessionToken;
  }

  /**
   * Seta User Session Token
   * @param userSessionToken
   */
  public void setUserSessionToken(String userSessionToken) {
    this.userSessionToken = userSessionToken;
  }

  /**
   * Retorna nome do Servlet
   * @return pogoServletName
   */
  public String getPogoServletName() {
    return pogoServletName;
  }

  /**
   * Seta o nome do servlet
   * @param pogoServletName
   */
  public void setPogoServletName(String pogoServletName) {
    this.pogoServletName = pogoServletName;
  }

  /**
   * Retorna envelopament
   * @return
   */
  public String getEnvelope() {
    
    String userSessionToken = getUserSessionToken();    
    // A null or empty token is sent as "0", so the element is never empty; the field itself is
    // left unchanged.
    if (Utils.stringIsNullOrEmpty(userSessionToken)) {
      userSessionToken = "0";
    }
    
    // montamos o envelope de Header e o servletJSON descrito anteriormente
    StringBuilder builderXML = new StringBuilder();
    builderXML.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
    builderXML.append("<tns:PogoServletRequestEnvelope xmlns:tns=\"http://schema.example/MessageSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://schema.example/MessageSchema\">");
    builderXML.append("<EnvelopHeader>");
    // Field values are inserted as they are, and a null field is written as the text "null".
    builderXML.append("  <pogoServletName>" + pogoServletName + "</pogoServletName>");
    builderXML.append("  <appId>" + appId + "</appId>");
    builderXML.append("  <appVersion>" + appVersion + "</appVersion>");
    builderXML.append("  <userSessionToken>" + userSessionToken + "</userSessionToken>");
    builderXML.append("  <deviceId>" + deviceId + "</deviceId>");
    builderXML.append("  <DeviceModel>" + deviceModel + "</DeviceModel>");
    builderXML.append("  <DeviceOSVersion>" + deviceOSVersion + "</DeviceOSVersion>");
    builderXML.append("  <Culture>" + culture + "</Culture>");
    builderXML.append("  <UICulture>" + uiCulture + "</UICulture>");
    builderXML.append("</EnvelopHeader>");

    if ((jsonString != null) && (jsonString.length() > 0)) {
      builderXML.append("<EnvelopJSONBody>");
      builderXML.append("<![CDATA[");

      // Any "]]>" would close the CDATA section early, so every occurrence is removed. The result
      // is stored back in the field, so later calls see the stripped string.
      if (jsonString.indexOf("]]>") > -1)
        jsonString = jsonString.replaceAll("]]>", "");
      
      builderXML.append(jsonString);
      
      builderXML.append("]]>");
      builderXML.append("</EnvelopJSONBody>");
    }
    builderXML.append("</tns:PogoServletRequestEnvelope>");

    return builderXML.toString();
  }
}
