package com.galdemex.qcard.http;

import com.galdemex.qcard.domain.QType;
import com.galdemex.qcard.error.QCardException;
import com.galdemex.qcard.error.QCardParseException;
import com.galdemex.qcard.parser.Parser;

import java.io.IOException;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * HTTP接口.
 * 
 */
public interface HttpApi {
  
  /**
   * Executes the request and creates a {@link QType} defined by the parser.
   * @param httpRequest The request.
   * @param parser The response parser.
   * @return A new {@link QType} result of the request and parser.
   * @throws QCardException Thrown if there is an error during the
   *         request.
   * @throws QCardParseException Thrown if there is an error parsing the
   *         result of the request execution.
   * @throws IOException Thrown if there is an error in the http connection.
   */
  <T extends QType> T doHttpRequest(HttpRequestBase httpRequest,
      Parser<? extends QType> parser) throws QCardException,
      QCardParseException, IOException;
  
  /**
   * Creates an {@link HttpGet} with the given url and
   * {@link NameValuePair} namedValuePairs.
   * 
   * @param url The base url of the resource.
   * @param params The parameters to be added to the get.
   * @return The {@link HttpGet} object.
   */
  HttpGet createHttpGet(String url, NameValuePair... params);

  /**
   * Creates an {@link HttpPost} with the given url and
   * {@link NameValuePair} parameters.
   * 
   * @param url The base url of the resource.
   * @param params The parameters to be added to the post.
   * @return The {@link HttpPost} object.
   */
  HttpPost createHttpPost(String url, NameValuePair... params);
}
