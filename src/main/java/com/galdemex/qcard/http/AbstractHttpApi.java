package com.galdemex.qcard.http;

import com.galdemex.qcard.app.QCardApplication;
import com.galdemex.qcard.domain.QType;
import com.galdemex.qcard.error.QCardException;
import com.galdemex.qcard.error.QCardParseException;
import com.galdemex.qcard.parser.Parser;
import com.galdemex.qcard.util.JsonUtil;
import com.galdemex.qcard.util.QLog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.GzipDecompressingEntity;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * HTTP API基抽象类.
 * 
 */
public abstract class AbstractHttpApi implements HttpApi {

  private static final String TAG = "AbstractHttpApi";
  
  /** http client. */
  private final DefaultHttpClient mHttpClient;

  /**
   * 构造函数.
   * 
   * @param httpClient http client
   */
  public AbstractHttpApi(DefaultHttpClient httpClient) {
    // Every request from this instance goes through this one client. The client from
    // createHttpClient uses a thread-safe connection manager, so it can be shared across threads.
    mHttpClient = httpClient;
  }

  /* (non-Javadoc)
   * @see com.galdemex.qcard.http.HttpApi#doHttpRequest(org.apache.http.client.methods.HttpRequestBase, com.galdemex.qcard.parser.Parser)
   */
  @Override
  public <T extends QType> T doHttpRequest(HttpRequestBase httpRequest,
      Parser<? extends QType> parser) throws QCardException,
      QCardParseException, IOException {
    // Only 200 is parsed. Every other status consumes the entity, which frees the pooled
    // connection, and then throws QCardException. Because createHttpClient turns redirects off, a
    // 301 or 302 also lands in the default branch.
    QLog.i(TAG, "doHttpRequest: " + httpRequest.getURI());
    HttpResponse res = executeHttpRequest(httpRequest);
    int statusCode = res.getStatusLine().getStatusCode();
    switch (statusCode) {
    case HttpStatus.SC_OK:
      // UTF-8 applies only when the response names no charset of its own. A body the server
      // gzipped, as the Accept-Encoding header allows, is unzipped first.
      HttpEntity entity = res.getEntity();
      if (entity.getContentEncoding() != null && "gzip".equalsIgnoreCase(entity.getContentEncoding().getValue()))
        entity = new GzipDecompressingEntity(entity);
      String content = EntityUtils.toString(entity, "UTF-8");
      return JsonUtil.consume(parser, content);

    case HttpStatus.SC_NOT_FOUND:
      res.getEntity().consumeContent();
      throw new QCardException(res.getStatusLine().toString());

    case HttpStatus.SC_INTERNAL_SERVER_ERROR:
      res.getEntity().consumeContent();
      QLog.i(TAG, "HTTP Code: 500");
      throw new QCardException(HttpStatus.SC_INTERNAL_SERVER_ERROR,
          "qcard server is down. Try again later.");

    default:
      QLog.i(TAG, "Default case for status code reached: " + res.getStatusLine().toString());
      res.getEntity().consumeContent();
      // -1 marks any status other than 200, 404 and 500.
      throw new QCardException(-1,
          "Error connecting to qcard: " + statusCode
              + ". Try again later.");
    }
  }
  
  public String doGet(String url) throws Exception{
	  HttpGet httpRequest = new HttpGet(url);
	  HttpResponse res;
	    try {
	      res = mHttpClient.execute(httpRequest);
	    } catch (IOException ex) {
	      // Aborting releases the connection so a failed request does not hold it in the pool.
	      httpRequest.abort();
	      throw ex;
	    }
	    int statusCode = res.getStatusLine().getStatusCode();
	    switch (statusCode) {
	    case HttpStatus.SC_OK:
	      String content = EntityUtils.toString(res.getEntity(), "UTF-8");
	      return content;
	    case HttpStatus.SC_NOT_FOUND:
	      res.getEntity().consumeContent();
	      throw new QCardException(res.getStatusLine().toString());

	    case HttpStatus.SC_INTERNAL_SERVER_ERROR:
	      res.getEntity().consumeContent();
	      QLog.i(TAG, "HTTP Code: 500");
	      throw new QCardException(HttpStatus.SC_INTERNAL_SERVER_ERROR,
	          "qcard server is down. Try again later.");

	    default:
	      QLog.i(TAG, "Default case for status code reached: " + res.getStatusLine().toString());
	      res.getEntity().consumeContent();
	      throw new QCardException(-1,
	          "Error connecting to qcard: " + statusCode
	              + ". Try again later.");
	    }
	  
  }

  /**
   * Executes the request and returns the result.
   * 
   * @param httpRequest The request to execute.
   * @return The result of the request.
   * @throws IOException
   */
  public HttpResponse executeHttpRequest(HttpRequestBase httpRequest) throws IOException {
    // The IOException is rethrown unchanged after the request is aborted.
    HttpResponse response;

    try {
      response = mHttpClient.execute(httpRequest);
    } catch (IOException ex) {
      httpRequest.abort();
      throw ex;
    }

    return response;
  }

  /* (non-Javadoc)
   * @see com.galdemex.qcard.http.HttpApi#createHttpGet(java.lang.String, org.apache.http.NameValuePair)
   */
  @Override
  public HttpGet createHttpGet(String urlwithnoparam, NameValuePair... params) {

    // Parameters with a null value are dropped. "?" is always appended, so (a=1, b=null) gives
    // "?a=1", and no surviving parameters give a trailing "?". The url should therefore carry no
    // query of its own.
    String url = urlwithnoparam;

    String urlparam = URLEncodedUtils.format(stripNulls(params), HTTP.UTF_8);
    HttpGet httpGet = new HttpGet(url + "?" + urlparam);
    
    QCardApplication app = QCardApplication.getInstance();
    // The token header is sent only while logged in.
    if (app.isLogin())
    httpGet.addHeader("Pragma-Token", app.getToken());
    
    String deviceId = QCardApplication.getInstance().getPhoneDeviceId();//手机串号 
    String channel = QCardApplication.getInstance().getChannel();//渠道号
    String clientNum = QCardApplication.getInstance().getClientNum();//客户端版本号
    String deviceModel = QCardApplication.getInstance().getDeviceModel();//设备型号
    String osModel = QCardApplication.getInstance().getOsModel();//OS系统版本
    
    httpGet.addHeader("Pragma-Device", deviceId);
    httpGet.addHeader("User-Agent", "MApi 1.0 ("+clientNum+"; "+channel+"; "+deviceModel+"; "+osModel+")");
    httpGet.addHeader("Pragma-Os", "MApi 1.0 ("+clientNum+"; "+channel+"; "+deviceModel+"; "+osModel+")");
    httpGet.addHeader("Accept-Encoding", "gzip, deflate");
    httpGet.addHeader("Accept-Language", "zh-CN");
    httpGet.addHeader("Connection", "Keep-Alive");
    
    return httpGet;
  }

  /**
   * Creates an {@link HttpPost} with the given url and {@link NameValuePair}
   * parameters.
   * 
   * @param url The base url of the resource.
   * @param params The parameters to be added to the post.
   * @return The {@link HttpPost} object.
   */
  @Override
  public HttpPost createHttpPost(String url, NameValuePair... params) {
    // Sends the same headers as createHttpGet. The parameters go in a UTF-8 form-encoded body with
    // null values dropped.
    HttpPost httpPost = new HttpPost(url);
    QCardApplication app = QCardApplication.getInstance();
    if (app.isLogin())
    httpPost.addHeader("Pragma-Token", app.getToken());
    
    String deviceId = QCardApplication.getInstance().getPhoneDeviceId();//手机串号 
    String channel = QCardApplication.getInstance().getChannel();//渠道号
    String clientNum = QCardApplication.getInstance().getClientNum();//客户端版本号
    String deviceModel = QCardApplication.getInstance().getDeviceModel();//设备型号
    String osModel = QCardApplication.getInstance().getOsModel();//OS系统版本
    
    httpPost.addHeader("Pragma-Device", deviceId);
    httpPost.addHeader("User-Agent", "MApi 1.0 ("+clientNum+"; "+channel+"; "+deviceModel+"; "+osModel+")");
    httpPost.addHeader("Pragma-Os", "MApi 1.0 ("+clientNum+"; "+channel+"; "+deviceModel+"; "+osModel+")");
    httpPost.addHeader("Accept-Encoding", "gzip, deflate");
    httpPost.addHeader("Accept-Language", "zh-CN");
    httpPost.addHeader("Connection", "Keep-Alive");
    
    try {
      httpPost.setEntity(new UrlEncodedFormEntity(stripNulls(params),
          HTTP.UTF_8));
    } catch (UnsupportedEncodingException e) {
      // Every Java platform must support UTF-8, so this branch is not expected to run.
      throw new IllegalArgumentException("Unable to encode http parameters.");
    }
    return httpPost;
  }

  /**
   * Returns a list of {@link NameValuePair} with null values removed from the
   * given params.
   * 
   * @param params The parameters to strip of nulls.
   * @return The parameters without nulls.
   */
  private List<NameValuePair> stripNulls(NameValuePair... params) {
    // Keeps the original order and drops only pairs whose value is null; empty strings stay. The
    // result is a new list, empty when params is empty.
    List<NameValuePair> nvps = new ArrayList<NameValuePair>();
    for (int i = 0; i < params.length; i++) {
      NameValuePair param = params[i];
      if (param.getValue() != null)
      {
        nvps.add(param);
      }
    }
    return nvps;
  }

 
  /**
   * Creates a new {@link HttpClient} that will be used for all communication
   * from this api.
   * 
   * @return A new {@link HttpClient}.
   */
  public static final DefaultHttpClient createHttpClient() {
    // Create and initialize HTTP parameters
    SchemeRegistry supportedSchemes = new SchemeRegistry();
    // Register the "http" protocol scheme, it is required
    // by the default operator to look up socket factories.
    final SocketFactory sf = PlainSocketFactory.getSocketFactory();
    supportedSchemes.register(new Scheme("http", sf, 80));
    // Register the "https" protocol scheme with certificate and host name
    // verification.
    supportedSchemes.register(new Scheme("https",
        SSLSocketFactory.getSocketFactory(), 443));
    final HttpParams httpParams = createHttpParams();
    // With redirects off, 3xx responses reach callers as they are.
    HttpClientParams.setRedirecting(httpParams, false);

    // Create an HttpClient with the ThreadSafeClientConnManager.
    // This connection manager must be used if more than one thread will
    // be using the HttpClient.
    ClientConnectionManager ccm = new ThreadSafeClientConnManager(httpParams,
        supportedSchemes);

    // Each call builds a new client and connection pool, so callers should create one and share
    // it.
    return new DefaultHttpClient(ccm, httpParams);
  }

  /**
   * Creates a new set of {@link HttpParams} to be used when creating the
   * {@link HttpClient}.
   * 
   * @return The {@link HttpParams}.
   */
  private static final HttpParams createHttpParams() {
    // Both timeouts come to 30 s. The connection timeout is TIMEOUT*1000 = 30*1000 = 30000 ms, and
    // the read timeout is the literal 30000. Changing TIMEOUT alters only the connection timeout.
    final HttpParams params = new BasicHttpParams();

    // Turn off stale checking.
    HttpConnectionParams.setStaleCheckingEnabled(params, false);

    // Set the timeout in milliseconds until a connection is established.
    HttpConnectionParams.setConnectionTimeout(params, TIMEOUT*1000);

    // Set the default socket timeout (SO_TIMEOUT)
    // in milliseconds which is the timeout for waiting for data.
    HttpConnectionParams.setSoTimeout(params, 30000);

    HttpConnectionParams.setSocketBufferSize(params, 8192);
    return params;
  }
  
  /**
   * 超时时间
   */
  private static final int TIMEOUT = 30;
  
}
