/*
 * Serves HTTP requests whose URI carries a "url" query parameter by opening a DRMInputStreamReader
 * at the requested byte offset, wrapping it in a DRMContentParser and streaming the parsed content
 * as the response entity. handle reads the Range start and query parameters, then sets 200 or 206
 * with headers from the parser; the entity's writeTo runs the parse. On qualifying I/O failures,
 * reWrite reopens the source at the parser's current offset and keeps writing to the same output
 * stream. start, parser, paramsMap, outstream and isClosed are per-instance state shared by all of
 * these steps, and disconnect sets isClosed, which halts writing and retrying.
 */
package com.bokecc.sdk.mobile.drm;

import com.bokecc.sdk.mobile.exception.DRMException;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.entity.ContentProducer;
import org.apache.http.entity.EntityTemplate;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * 入口，解析http请求
 */
class DRMRequestHandler implements HttpRequestHandler {
	private DRMContentParser parser;
	private HttpResponse response;
	private HttpRequest request;
	private long start;
	OutputStream outstream;
	private Map<String, String> paramsMap;
	int retryTimes;
	/**
	 * A value of -1 means no limit, since reWrite only counts retries against this cap when it
	 * differs from -1.
	 */
	int retryCountMax = -1;
	private boolean isClosed = false; // 加载取消的标志

	/* 设置重试次数 */
	void setRetryCount(int retryCount) {
		this.retryCountMax = retryCount;
	}

	public void resetCloseFlag() {
		this.isClosed = false;
	}

	/**
	 * disconnect runs first so a previous response's output stream is closed, and only then is
	 * isClosed cleared again for the new request.
	 */
	private void reset() {
		disconnect();
		start = 0;
		parser = null;
		isClosed = false;
	}

	@Override
	public void handle(HttpRequest request, HttpResponse response,
			HttpContext context) throws HttpException, IOException {
		try {
			String url = request.getRequestLine().getUri();
			if (url.contains("url") && !isClosed) {
				reset();
				this.response = response;
				this.request = request;
				// For a header of "bytes=1000-", the header's string form is cut between '=' and
				// '-' to give start 1000; a suffix range such as "bytes=-500" yields an empty
				// string and ends with 400.
				if (request.containsHeader("Range")) {
					String range = request.getFirstHeader("Range")
							.toString();
					if (range != null && range.indexOf("=") > 0) {
						String startFromStr = range.substring(
								range.indexOf("=") + 1, range.indexOf("-"));
						try {
							start = Long.parseLong(startFromStr);
						} catch (NumberFormatException e) {
							response.setStatusCode(400);
							return;
						}
					}
				}
				// When the URI has no '?', indexOf gives -1, so the whole URI is parsed as the
				// query.
				try {
					paramsMap = getRequestParams(url.substring(
							url.indexOf("?") + 1, url.length()));
				} catch (NullPointerException e) {
					response.setStatusCode(400);
					return;
				}
				DRMInputStreamReader inputStreamReader = new DRMInputStreamReader();
				if (inputStreamReader.initialize(paramsMap.get("url"), start)) {
					parser = new DRMContentParser(inputStreamReader);
					try {
						parser.initialize(start, 0);
					} catch (Exception e) {
						response.setStatusCode(400);
						return;
					}
					// Only a positive start gives 206, so "bytes=0-" is answered with 200.
					int statusCode = 200;
					if (start > 0)
						statusCode = 206;

					response.setStatusCode(statusCode);
					Map<String, String> headers = parser.createHeaders();
					for (String key : headers.keySet())
						response.addHeader(key, headers.get(key));

					SimpleDateFormat format = new SimpleDateFormat(
							"E, d MMM yyyy HH:mm:ss 'GMT'", Locale.US);
					format.setTimeZone(TimeZone.getTimeZone("GMT"));
					if (inputStreamReader.getLastModified() > 0) {
						response.addHeader(
								"Last-Modified",
								format.format(new Date(inputStreamReader
										.getLastModified())));
					}

					EntityTemplate body = new EntityTemplate(
							new ContentProducer() {
								@Override
								public void writeTo(OutputStream outStream) throws IOException {
									// Reset for every write, so the retry cap applies to each
									// response body separately.
									retryTimes = 0;
									outstream = outStream;
									if (isClosed)
										return;
									try {
										parser.parse(outStream);
									} catch (Exception e) {
										if (isClosed)
											return;
										// A null message or "input read error" always leads to
										// reWrite; other IOExceptions are dropped when their
										// message shows the peer went away (sendto fail on a
										// SocketException, Broken pipe, Connection reset). Non-I/O
										// errors end the body silently.
										if (e instanceof IOException
												|| e instanceof SocketTimeoutException) {
											if (e.getMessage() != null
													&& !"input read error"
															.equals(e.getMessage()))
												if (e instanceof SocketException
														&& e.getMessage()
																.contains(
																		"sendto fail")
														|| e.getLocalizedMessage()
																.contains(
																		"Broken pipe")
														|| e.getLocalizedMessage()
																.contains(
																		"Connection reset"))
													return;
											reWrite();
										}
										return;
									}
								}
							});

					response.setEntity(body);
				} else {
					response.setStatusCode(400);
				}
			} else {
				// Reached when the URI lacks "url" or the handler is closed; the body is fixed
				// text with the default status.
				StringEntity entity = new StringEntity("url\u6d93\u5d85\u74e8\u9366\ufffd", "UTF-8");
				response.setEntity(entity);
			}
		} catch (Exception e) {
			response.setStatusCode(400);
		}
	}

	/**
	 * "key" or "key=" maps to an empty string, and only the part after the first '=' and before
	 * any second '=' is kept, so "url=a=b" gives "a".
	 */
	private Map<String, String> getRequestParams(String query) {
		String[] pairs = query.split("&");
		Map<String, String> paramMap = new HashMap<String, String>();
		for (String pair : pairs) {
			String[] keyValue = pair.split("=");
			if(keyValue.length == 1) {
				paramMap.put(keyValue[0], "");
				continue;
			}
			paramMap.put(keyValue[0], urlDecode(keyValue[1].trim()));
		}
		return paramMap;
	}

	private String urlDecode(String str) {
		// A decoding failure yields an empty string.
		String newStr = "";
		try {
			newStr = URLDecoder.decode(str, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
		return newStr;
	}

	/**
	 * Closing the stream makes a running parse fail, and writeTo or reWrite then sees isClosed and
	 * returns without retrying.
	 */
	public void disconnect() {
		isClosed = true;
		try {
			if (outstream != null) {
				outstream.close();
			}
		} catch (IOException e) {
		}
	}

	private void reWrite() {
		// With a cap of 3, retryTimes climbs to 1, 2 and 3 and each retry proceeds; the fourth
		// call makes it 4 and disconnects.
		if (retryCountMax != -1 && ++retryTimes > retryCountMax) {
			disconnect();
			return;
		}
		if (isClosed)
			return;
		try {
			// Resuming at the parser's offset avoids resending bytes already written to the same
			// stream.
			start = parser.getOffset();
			DRMInputStreamReader inputStreamReader = new DRMInputStreamReader();
			if (inputStreamReader.initialize(paramsMap.get("url"), start)) {
				parser = new DRMContentParser(inputStreamReader);
				parser.initialize(start, 0);
				parser.parse(outstream);
			} else {
				response.setStatusCode(400);
			}
		} catch (Exception e) {
			if (isClosed)
				return;
			// Same filter as writeTo, plus DRMException; each qualifying failure waits five
			// seconds and recurses, with no count limit when retryCountMax is -1.
			if (e instanceof IOException || e instanceof DRMException) {
				if (e.getMessage() != null
						&& !"input read error".equals(e.getMessage()))
					if (e instanceof SocketException
							&& e.getMessage().contains("sendto fail")
							|| e.getLocalizedMessage().contains("Broken pipe")
							|| e.getLocalizedMessage().contains(
									"Connection reset"))
						return;
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e1) {
				}
				reWrite();
			}
			return;
		}
	}
}
