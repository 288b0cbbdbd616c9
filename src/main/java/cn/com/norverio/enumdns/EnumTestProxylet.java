/*
 * HTTP test entry that resolves a number through an ENUM service and returns the resulting URL as
 * the response body. accept claims only requests on the path /EnumClient. doRequestHeaders reads
 * the service and number query parameters, asks that service of the shared EnumClient for the URL,
 * and answers 200 with it.
 */
package cn.com.norverio.enumdns;

import com.nextenso.proxylet.ProxyletConfig;
import com.nextenso.proxylet.ProxyletContext;
import com.nextenso.proxylet.ProxyletException;
import com.nextenso.proxylet.http.HttpBody;
import com.nextenso.proxylet.http.HttpHeaders;
import com.nextenso.proxylet.http.HttpRequestProlog;
import com.nextenso.proxylet.http.HttpResponse;
import com.nextenso.proxylet.http.HttpURL;
import com.nextenso.proxylet.http.StreamedHttpRequestProxylet;

public class EnumTestProxylet implements StreamedHttpRequestProxylet 
{
	private ProxyletContext ctx;
	
	public String getProxyletInfo() 
	{
		return "EnumTestProxylet";
	}
	
	public void init(ProxyletConfig config) throws ProxyletException 
	{
		try 
		{
			ctx = config.getProxyletContext();
			// EnumClient is a shared instance, so initializing it here readies the same client
			// that doRequestHeaders looks services up in.
			EnumClient.getInstance().init();
		} 
		catch (Exception e) 
		{
			throw new ProxyletException(e);
		}
	}
	
	public void destroy() 
	{
	}
	
	public int accept(HttpRequestProlog prolog, HttpHeaders headers) 
	{
		String uriPath = prolog.getURL().getPath();
		if (uriPath.equals("/EnumClient")) 
		{
			return 5;
		} 
		else 
		{
			ctx.warn("path = " + prolog.getURL().getPath());
			return 0;
		}
	}
	
	public int doRequestHeaders(HttpRequestProlog prolog, HttpHeaders headers) throws ProxyletException 
	{
		try 
		{
			HttpURL url = prolog.getURL();
			String service = (String) url.getParameterValue("service");
			String number = (String) url.getParameterValue("number");
			ctx.warn("serviceName = " + service + ", number = " + number);
			
			EnumClient client = EnumClient.getInstance();
			EnumService enumService = client.getService(service);
			// An EnumException from the lookup is rethrown wrapped in a ProxyletException; no
			// error response is built here.
			String serviceUrl = enumService.query(number);
			
			HttpResponse response = prolog.getResponse();
			response.getProlog().setStatus(200);
			HttpBody responseBody = response.getBody();
			responseBody.setContent(serviceUrl);
			return 10005; 
		} 
		catch (EnumException e) 
		{
			throw new ProxyletException(e);
		}
	}
	
	public void doRequestBody(HttpBody body, boolean last) throws ProxyletException 
	{
	}
}
