/*
 * Turns a JSON string into a QType through the given Parser, rethrowing malformed JSON as a
 * QCardParseException that carries the parser's message.
 */
package com.galdemex.qcard.util;

import com.galdemex.qcard.domain.QType;
import com.galdemex.qcard.error.QCardParseException;
import com.galdemex.qcard.parser.Parser;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {

  /**
   * The unchecked cast relies on the caller's T matching the parser's result; a mismatch surfaces
   * as a ClassCastException at the caller's assignment.
   */
  @SuppressWarnings("unchecked") public static <T extends QType> T consume(Parser<? extends QType> parser, String content)
      throws IOException, QCardParseException {
    try {
      JSONObject json = new JSONObject(content);
      return (T) parser.parse(json);
    } catch (JSONException e) {
      throw new QCardParseException("Error parsing JSON response: "
          + e.getMessage());
    }
  }
}
