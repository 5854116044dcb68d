package cn.com.ralnoren.framework.jmy.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * 基于HttpURLConnection和HttpClient的网络请求工具类
 */
public class HttpUtils
{
	
	/**
	 *  共享的DefaultHttpClient实例，供getInputStreamClient使用
	 *  使用完毕必须关闭输入输出流
	 */
    private static HttpClient client = new DefaultHttpClient();
    
    /**
     * 使用HttpURLConnection发送GET请求
     * @param path
     * @return 响应码为200时的输入流，否则为null
     * @throws IOException
     */
    public static InputStream getInputStreamURLConnectionGet(final String path) throws IOException
    {
        // The caller owns the returned stream and must close it. A non-200 response returns null
        // and disconnects.
        URL url = new URL(path);
        HttpURLConnection conn = (HttpURLConnection)url.openConnection();
        conn.setRequestMethod("GET");
        // Only the read timeout is set, so connecting uses the default timeout.
        conn.setReadTimeout(5000);
        if (conn.getResponseCode() == 200)
        {
            return conn.getInputStream();
        }
        conn.disconnect();
        return null;
    }
    
    /**
     * 使用HttpURLConnection发送POST请求（nvps未写入请求体）
     * @param path
     * @param nvps
     * @return 响应码为200时的输入流，否则为null
     * @throws IOException
     */
    public static InputStream getInputStreamURLConnectionPost(final String path,final List<NameValuePair> nvps) throws IOException
    {
        URL url = new URL(path);
        HttpURLConnection conn = (HttpURLConnection)url.openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setDoInput(true);
        conn.setConnectTimeout(5000);
        conn.setInstanceFollowRedirects(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        
        conn.connect();
        if (conn.getResponseCode() == 200)
        {
            return conn.getInputStream();
        }
        conn.disconnect();
        return null;
    }
    
    /**
     * 使用HC(DefaultHttpClient)发送POST请求
     * @param path
     * @param nvps
     * @return 响应码为200时的响应内容，否则为null
     * @throws ClientProtocolException
     * @throws IOException
     */
    public static String getStringHttpClientPost(final String path,final List<NameValuePair> nvps) throws ClientProtocolException, IOException
    {
        // A new client is created on every call, and the shared static client is not used here.
        HttpClient client = new DefaultHttpClient();
        HttpPost httpost = new HttpPost(path);
        // The pairs are sent as a UTF-8 form-encoded body.
        httpost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
        HttpResponse response = client.execute(httpost);
        try
        {
            if (response.getStatusLine().getStatusCode() == 200)
            {
                // No charset is given, so EntityUtils uses the charset the response declares,
                // otherwise ISO-8859-1.
                return EntityUtils.toString(response.getEntity());
            }
            return null;
        }
        finally
        {
            // 关闭本次新建的client，释放其连接（包括未读完的响应）
            client.getConnectionManager().shutdown();
        }
    }
    
    /**
     * 使用DefaultHttpClient发送GET请求（EntityUtils.toString读取完毕后会关闭流）
     * @param path
     * @return 响应码为200时的响应内容，否则为null
     * @throws Exception
     */
    public static String getStringHttpClientGet(final String path) throws Exception
    {
        HttpGet httpGet = new HttpGet(path);
        HttpClient httpClient = new DefaultHttpClient();
        HttpResponse httpResp = httpClient.execute(httpGet);
        try
        {
            if (httpResp.getStatusLine().getStatusCode() == 200)
            {
                // UTF-8 applies only when the response declares no charset.
                return EntityUtils.toString(httpResp.getEntity(), "UTF-8");
            }
            return null;
        }
        finally
        {
            // 关闭本次新建的client，释放其连接（包括未读完的响应）
            httpClient.getConnectionManager().shutdown();
        }
    }
    
    /**
     * 使用共享的DefaultHttpClient发送GET请求
     * @param uri
     * @return 响应码为200时的输入流，否则为null
     * @throws IOException
     */
    public static InputStream getInputStreamClient(final String uri) throws IOException
    {
        HttpGet get = new HttpGet(uri);
        // The shared DefaultHttpClient holds a single connection, so the stream from the previous
        // call must be fully read or closed before calling again, and calls must not run
        // concurrently. A non-200 response is consumed here, which frees the connection.
        HttpResponse response = client.execute(get);
        if (response.getStatusLine().getStatusCode() == 200)
        {
            return response.getEntity().getContent();
        }
        EntityUtils.consume(response.getEntity());
        return null;
    }
    
    /**
     * 读取输入流中的全部数据并转换为字符串
     * @param is 输入流
     * @return 流中的文本内容
     * @throws IOException
     */
    public static String getString(final InputStream is) throws IOException
    {
        // Data is read in chunks of up to 1024 bytes.
        byte[] bys = new byte[1024];//输入流到内存缓冲
        ByteArrayOutputStream bos = new ByteArrayOutputStream();//带缓冲存入流内存->toString()拿字符内容
        while (true)//读到流末尾时返回-1
        {
            int len = is.read(bys);
            if (len == -1)
            {
                break;
            }
            bos.write(bys, 0, len);//存入流内存
        }
        bos.flush();//保证已经写入到内存
        bos.close();//内存流的close无效，但养成好习惯，完毕后一起关闭
        // The caller's stream is closed only on success. If read throws, it stays open.
        is.close();//关闭输入流
        // Bytes are decoded once at the end with the platform default charset, so multibyte
        // characters split across chunks still decode correctly.
        return bos.toString();//内存中抽取出文本数据
    }
}
