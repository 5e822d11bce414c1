/*
 * Base for the JSON parsers: subclasses supply only the object form of parse. The array form
 * throws for every input, so a subclass must override it to accept a top-level JSON array.
 */
package com.galdemex.qcard.parser;

import com.galdemex.qcard.domain.Group;
import com.galdemex.qcard.domain.QType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 基抽象解析类.
 *
 * @param <T>  {@link QType}
 */
public abstract class AbstractParser<T extends QType> implements Parser<T> {
  /* (non-Javadoc)
   * @see com.galdemex.qcard.parser.Parser#parse(org.json.JSONObject)
   */
  @Override
  public abstract T parse(JSONObject json) throws JSONException;
  
  /* (non-Javadoc)
   * @see com.galdemex.qcard.parser.Parser#parse(org.json.JSONArray)
   */ 
  @Override
  public Group<T> parse(JSONArray json) throws JSONException {
    throw new JSONException("Unexpected JSONArray parse type encountered.");
  }
}
