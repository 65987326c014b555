/*
 * Looks up localized UI strings in a single resource bundle, held in static fields and loaded on
 * first use with the default locale. When the bundle or a key is missing, the key itself is used
 * as the text. Both lookup paths turn "&&" into "&" and drop any single "&". The overloads that
 * take substitutions also pass the text through MessageFormat.
 */
package com.dalvefen.dataio;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ResourceManager {
  private static Logger m_log = LogManager.getLogger(ResourceManager.class);

  private static ResourceBundle m_ResourceBundle;

  private static Locale m_locale;

  private static final String BUNDLE = "com.dalvefen.dataio.resources.Resources";

  /**
   * Only the first successful call loads the bundle, and later calls return at once whatever
   * locale they pass. If loading fails the bundle stays null, so the next call tries again.
   */
  public static void initialize(Locale locale) {
    if (m_ResourceBundle != null)
      return;
    try {
      m_locale = locale;
      m_ResourceBundle = ResourceBundle.getBundle(BUNDLE, m_locale);
    } catch (Exception e) {
      m_log.error(
          "Could not resolve PropertyBundle for name " + BUNDLE + " and locale " + m_locale.toString());
    }

  }

  /**
   * The text is not passed through MessageFormat here, so placeholders such as {0} come back
   * unchanged.
   */
  public static String getString(String labelKey) {
    initialize(Locale.getDefault());
    return getResourceValue(
        m_ResourceBundle, labelKey);

  }

  public static String getString(String labelKey, String substitution) {
    return getString(labelKey, new String[] { substitution });
  }

  public static String getString(String labelKey, String[] substitutions) {
    initialize(Locale.getDefault());
    return getSubstitutedMessage(m_ResourceBundle, labelKey, substitutions);
  }

  public static String getResourceValue(ResourceBundle resources, String labelKey) {
    String value = labelKey;
    if ((resources != null) && (value != null)) {
      try {
        value = resources.getString(labelKey);
      } catch (MissingResourceException mre) {
        // check for postfix [] and remove it, use the parent resource key and then append it;
        int index = labelKey.indexOf("[");
        // Example: if "TITLE[2]" is missing, this looks up "TITLE" and returns its value followed
        // by "[2]". If "TITLE" is also missing, the whole key "TITLE[2]" is returned.
        if (index > -1) {
          String newKey = labelKey.substring(0, index);
          try {
            value = resources.getString(newKey);
            value += labelKey.substring(index);
          } catch (Exception e) {
            value = labelKey;
          }
        } else {
          value = labelKey;
        }
      }

      // substitute && for & and drop single &
      if (value.indexOf("&")>-1){
          // Example: "Save &As" becomes "Save As", and "A && B" becomes "A & B".
          StringBuffer newString = new StringBuffer();
          for (int i=0;i<value.length();i++){
              char c=value.charAt(i);
              if (c=='&'){
                  if (i+1<value.length() && value.charAt(i+1)=='&'){newString.append('&');}
              }
              else{newString.append(c);}
          }
          value=newString.toString();
      }
    } else {
      m_log.error("The ResourceManager has not been properly initialized!!!");
    }
    return value;
  }

  public static String getSubstitutedMessage(ResourceBundle resources, String labelKey,
                                              String[] substitutions) {
    String value = null;
    if (resources != null) {
      try {
        value = resources.getString(labelKey);
      } catch (MissingResourceException mre) {
        // Unlike getResourceValue, there is no "[" fallback here, so the bare key becomes the
        // format pattern.
        value = labelKey;
      }
      // substitute && for & and drop single &
      if (value.indexOf("&")>-1){
          StringBuffer newString = new StringBuffer();
          for (int i=0;i<value.length();i++){
              char c=value.charAt(i);
              if (c=='&'){
                  if (i+1<value.length() && value.charAt(i+1)=='&'){newString.append('&');}
              }
              else{newString.append(c);}
          }
          value=newString.toString();
      }
    } else {
      m_log.error("The ResourceManager has not been properly initialized!!!");
      value = labelKey;
    }

    // The pattern follows MessageFormat rules: {0} takes the first substitution, and single quotes
    // act as quoting characters rather than literal text.
    MessageFormat formatter = new MessageFormat("");

    formatter.applyPattern(value);

    value = formatter.format(substitutions);

    return value;
  }
}
