/*
 * A name/value pair type with no behaviour beyond BasicNameValuePair.
 */
package com.ralnorel.bet;

import org.apache.http.message.BasicNameValuePair;

class FileNameValuePair extends BasicNameValuePair {
  public FileNameValuePair(String name,  String value) {
    super(name, value);
  }

}
