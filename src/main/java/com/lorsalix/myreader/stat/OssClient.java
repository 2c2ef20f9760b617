/*
 * Talks to an object-storage HTTP endpoint: it downloads an object into a file or an in-memory
 * ByteBuffer, reads its Last-Modified header, and uploads a file or stream with PUT. Each public
 * method builds the URL (Endpoint + Url when signed, Url alone otherwise). When signing, it
 * assembles a newline-separated string-to-sign from the verb, date, bucket and path, passes it
 * through ossSignature and HmacSHA1, and sends the result as Authorization together with the same
 * Date. Bodies move in 100 KB chunks, and each chunk is reported to an optional ProgressListener
 * that can stop the transfer. All methods are static, share no state and block until the transfer
 * ends.
 */
package com.lorsalix.myreader.stat;

import android.accounts.NetworkErrorException;
import android.util.Base64;
import android.util.Log;

import com.lorsalix.myreader.NetworkUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class OssClient
{
    /**
     * Callback for transfer progress that receives the cumulative byte count and the total.
     * Returning false makes the transfer method throw InterruptedException after the chunk just
     * written. For downloads the total comes from getContentLength(), which is -1 when the server
     * sends no length.
     */
    public static abstract class ProgressListener
    {
        abstract public boolean onProgress(long downloadSize, long fileSize);
    };

    /**
     * Formats the current time as an HTTP Date value, ending in GMT. Locale.US keeps day and month
     * names in English whatever the device locale. The one returned string is both signed and sent
     * as the Date header, so the two always match.
     */
    private static String getHttpDate()
    {
        Calendar cd = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        return sdf.format(cd.getTime());
    }

    /**
     * Computes HMAC-SHA1 of src keyed by key, both taken as UTF-8 bytes, and returns the 20-byte
     * digest as Base64. NO_WRAP keeps the result on one line so it fits in a header value.
     */
    private static String HmacSHA1(String src, String key)
            throws    UnsupportedEncodingException,
            InvalidKeyException,
            NoSuchAlgorithmException
    {
        Mac mac = Mac.getInstance("HmacSHA1");
        SecretKeySpec secretKey = new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1");
        mac.init(secretKey);
        byte[] digest = mac.doFinal(src.getBytes("UTF-8"));
        return Base64.encodeToString(digest, Base64.NO_WRAP);
    }

    /**
     * Builds the Authorization value "OSS <id>:<base64 signature>". On any failure it logs and
     * returns the empty string instead of throwing, so the request is still sent, but with an
     * empty Authorization header.
     */
    private static String ossSignature(String AccessKeyId, String Secret, String canonicalizedString)
    {
        String strRet = "";
        try {
            String sign = HmacSHA1(canonicalizedString, Secret);
            strRet = "OSS " + AccessKeyId + ":" + sign;
        } catch (Exception e) {
            Log.e("OSSException", "HmacSHA1Encrypt failed!");
        }

        return strRet;
    }

    // 不声明受检异常而直接抛出
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow( Throwable t ) throws T
    {
        // Erasure makes this cast unchecked, so any Throwable, checked or not, is thrown while
        // callers that pick T = RuntimeException need not declare it. The RuntimeException return
        // value is never produced; it lets callers write "throw sneakyThrow(e)" so the compiler
        // sees the path end.
        throw (T) t;
    }

    /**
     * Downloads Url into the file strFile, overwriting it. A null Url or file name throws
     * NullPointerException. So does a false NetworkUtil.checkNetwork(false) when alwaysDownload is
     * false, before any connection. A partly written file is left in place when the transfer fails
     * or the listener cancels.
     */
    public static void downloadUrlToFile( String       Endpoint,
                                          String       Bucket,
                                          String       AccessKeyId,
                                          String       Secret,
                                          String       Url,
                                          boolean      SignedUrl,
                                          String       strFile,
                                          ProgressListener listener,
                                          boolean      alwaysDownload
    ) throws IOException, NetworkErrorException, InterruptedException
    {
        if( Url == null )
            throw new NullPointerException("OSS.downloadUrlToFile: url is null");
        if( strFile == null )
            throw new NullPointerException("OSS.downloadUrlToFile: file name is null");
        if( !alwaysDownload && !NetworkUtil.checkNetwork(false) )
            throw new NullPointerException("OSS.downloadUrlToFile: forbidden access network");

        // Both stay null until opened. The IOException handler uses input == null to tell a failed
        // connection from a failure mid-transfer, and the two finally blocks close whichever was
        // opened.
        InputStream   input       = null;
        OutputStream  fsOut       = null;

        try
        {
            try
            {
                // 连接网络，获取目标文件内容的大小
                URL url = new URL(SignedUrl ? Endpoint+Url : Url);
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                con.setRequestMethod("GET");
                // Signed requests need the Date and Authorization headers set before connect().
                if( SignedUrl )
                {
                    String strDate = getHttpDate();
                    String strCanonicalizedResource = "";
                    String strCanonicalizedOSSHeaders = "";
                    String str2sign = "";
                    String strAuth = "";

                    // The string to sign is "GET", two empty lines, the date, then "/Bucket/"
                    // followed by Url. The empty lines sit where the PUT variant puts the content
                    // MD5 and content type, and the two empty canonical strings add nothing.
                    // Example: Bucket b and Url x.zip give "GET\n\n\n<date>\n/b/x.zip".
                    str2sign += strCanonicalizedResource;
                    str2sign += "GET" + "\n";
                    str2sign += strCanonicalizedOSSHeaders;
                    str2sign += "\n";
                    str2sign += "\n";
                    str2sign += strDate + "\n";
                    str2sign += "/" + Bucket +"/";
                    str2sign += Url;

                    try
                    {
                        strAuth = ossSignature( AccessKeyId, Secret, str2sign );
                    }
                    catch( Exception e )
                    {
                        Log.e("OSSException", "Get OSS signature failed!");
                    }

                    // Date must be the exact string that was signed, so strDate is reused rather
                    // than recomputed.
                    con.setRequestProperty("Date", strDate);
                    con.setRequestProperty("Authorization", strAuth);
                }

                con.connect();

                // 获取下载链接的输入流
                input = con.getInputStream();

                // 准备写入的目标文件
                fsOut = new FileOutputStream(strFile);

                // getContentLength() is -1 when the length is unknown. It is only handed to the
                // listener, since the file grows as data arrives.
                int contentLength = con.getContentLength();
                int total_download = 0;
                byte[] byte_buf = new byte[100*1024]; // 循环拷贝缓冲大小为100KB
                int len_read;
                while ((len_read = input.read(byte_buf, 0, byte_buf.length)) != -1)
                {
                    // 先拷贝到本地文件
                    fsOut.write(byte_buf, 0, len_read);
                    total_download += len_read;

                    // 然后更新进度
                    if( listener != null && !listener.onProgress( total_download, contentLength ) )
                        throw new InterruptedException("OSS.downloadUrlToFile: downloading is interrupted");
                }

                // 完成时最后写一下
                fsOut.flush();
            }
            catch( MalformedURLException e )
            {
                // MalformedURLException is an IOException subclass, so it is caught here first and
                // turned into the unchecked InvalidParameterException.
                throw new InvalidParameterException("OSS.downloadUrlToFile: bad url format");
            }
            catch( IOException e )
            {
                // input == null means connect or getInputStream failed, e.g. an unreachable host
                // or an error status, so the failure is reported as NetworkErrorException.
                // Otherwise, including a failure to create the output file after the stream
                // opened, it becomes a plain IOException. InterruptedException from the listener
                // is not an IOException and passes through unchanged.
                if( input == null )
                    throw new NetworkErrorException("OSS.downloadUrlToFile: can not connect to url:"+Url);
                else
                    throw new IOException("OSS.downloadUrlToFile: error occured while downloading");
            }
            finally
            {
                // The inner finally closes input. The outer one still closes fsOut even if
                // input.close() throws.
                if( input != null )
                    input.close();
            }
        }
        finally
        {
            if( fsOut != null )
                fsOut.close();
        }
    }

    /**
     * Sends a HEAD request and returns the raw Last-Modified header on HTTP 200. It returns null
     * on any other status or when the header is absent. Unlike downloadUrlToFile it has no
     * override: a failed network check always throws NullPointerException.
     */
    public static String getLastModified( String Endpoint,
                                          String Bucket,
                                          String AccessKeyId,
                                          String Secret,
                                          String Url,
                                          boolean SignedUrl
    )
    {
        if( Url == null )
            throw new NullPointerException("OSS.downloadUrlToByteBuffer: url is null");
        if( !NetworkUtil.checkNetwork(false) )
            throw new NullPointerException("OSS.downloadUrlToFile: forbidden access network");

        try
        {
            // 连接网络，获取目标文件的修改时间
            URL url = new URL(SignedUrl ? Endpoint+Url : Url);
            HttpURLConnection con = (HttpURLConnection)url.openConnection();
            con.setRequestMethod("HEAD");
            if( SignedUrl )
            {
                String strDate = getHttpDate();
                String strCanonicalizedResource = "";
                String strCanonicalizedOSSHeaders = "";
                String str2sign = "";
                String strAuth = "";

                str2sign += strCanonicalizedResource;
                // The string to sign matches the GET downloads, with HEAD in place of GET to agree
                // with setRequestMethod above.
                str2sign += "HEAD" + "\n";
                str2sign += strCanonicalizedOSSHeaders;
                str2sign += "\n";
                str2sign += "\n";
                str2sign += strDate + "\n";
                str2sign += "/" + Bucket +"/";
                str2sign += Url;

                try
                {
                    strAuth = ossSignature( AccessKeyId, Secret, str2sign );
                }
                catch( Exception e )
                {
                    Log.e("OSSException", "Get OSS signature failed!");
                }

                con.setRequestProperty("Date", strDate);
                con.setRequestProperty("Authorization", strAuth);
            }

            con.connect();

            // getResponseCode() sends the request if needed and reads the status line.
            if( con.getResponseCode() == HttpURLConnection.HTTP_OK )
                return con.getHeaderField("Last-Modified");
            else
                return null;
        }
        catch( MalformedURLException e )
        {
            throw new InvalidParameterException("OSS.downloadUrlToByteBuffer: bad url format");
        }
        catch( FileNotFoundException e )
        {
            // FileNotFoundException is rethrown unchanged even though the method declares no
            // checked exceptions. Callers can only catch it through Exception or Throwable.
            throw OssClient.<RuntimeException>sneakyThrow( e );
        }
        catch( IOException e )
        {
            // Every other IOException is replaced by a new IOException with a fixed message,
            // thrown the same undeclared way.
            throw OssClient.<RuntimeException>sneakyThrow( new IOException("OSS.downloadUrlToByteBuffer: error occured while downloading") );
        }
    }

    /**
     * Downloads Url into memory and returns a ByteBuffer positioned at 0 that holds the body. It
     * declares no checked exceptions, yet the outer catch rethrows every failure as is through
     * sneakyThrow. That includes NetworkErrorException, IOException and the listener's
     * InterruptedException.
     */
    public static ByteBuffer downloadUrlToByteBuffer( String       Endpoint,
                                                      String       Bucket,
                                                      String       AccessKeyId,
                                                      String       Secret,
                                                      String       Url,
                                                      boolean      SignedUrl,
                                                      ProgressListener listener )
    {
        if( Url == null )
            throw new NullPointerException("OSS.downloadUrlToByteBuffer: url is null");
        if( !NetworkUtil.checkNetwork(false) )
            throw new NullPointerException("OSS.downloadUrlToFile: forbidden access network");

        InputStream   input       = null;

        try
        {
            try
            {
                // 连接网络，获取目标文件内容的大小
                URL url = new URL(SignedUrl ? Endpoint+Url : Url);
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                con.setRequestMethod("GET");
                if( SignedUrl )
                {
                    String strDate = getHttpDate();
                    String strCanonicalizedResource = "";
                    String strCanonicalizedOSSHeaders = "";
                    String str2sign = "";
                    String strAuth = "";

                    str2sign += strCanonicalizedResource;
                    str2sign += "GET" + "\n";
                    str2sign += strCanonicalizedOSSHeaders;
                    str2sign += "\n";
                    str2sign += "\n";
                    str2sign += strDate + "\n";
                    str2sign += "/" + Bucket +"/";
                    str2sign += Url;

                    try
                    {
                        strAuth = ossSignature( AccessKeyId, Secret, str2sign );
                    }
                    catch( Exception e )
                    {
                        Log.e("OSSException", "Get OSS signature failed!");
                    }

                    con.setRequestProperty("Date", strDate);
                    con.setRequestProperty("Authorization", strAuth);
                }

                con.connect();

                // 获取下载链接的输入流
                input = con.getInputStream();

                // 准备写入的目标ByteBuffer
                int contentLength = con.getContentLength();
                // A known length sizes the buffer exactly. An unknown length (-1) starts at 1 MB
                // and the loop grows it as needed.
                ByteBuffer buffer = ByteBuffer.allocate( contentLength >= 0 ? contentLength : 1024*1024 );

                int total_download = 0;
                // 循环拷贝缓冲大小为100KB
                byte[] byte_buf = new byte[100*1024];
                int len_read;
                // When a chunk does not fit, the buffer is replaced by one of capacity*2 + chunk
                // length and the filled bytes are copied over. Example with no length: a
                // 1,048,576-byte buffer holding 1,000,000 bytes has 48,576 left, so a 102,400-byte
                // read gives a new capacity of 2,099,552 + 100,000 = 2,199,552.
                while ((len_read = input.read(byte_buf, 0, byte_buf.length)) != -1)
                {
                    // 先拷贝到buffer，没有长度时buffer满了就加倍
                    if( buffer.remaining() < len_read )
                        buffer = ByteBuffer.allocate( buffer.capacity()*2 + len_read ).put( buffer.array(), 0, buffer.position() );
                    buffer.put(byte_buf,0,len_read);
                    total_download += len_read;

                    // 然后更新进度
                    if( listener != null && !listener.onProgress( total_download, contentLength ) )
                        throw new InterruptedException("OSS.downloadUrlToByteBuffer: downloading is interrupted");
                }

                // With a known length, rewind sets position 0 and leaves the limit at capacity.
                // Otherwise the filled bytes are copied into a new buffer of exactly position
                // bytes, so 1,000,000 bytes read yield a 1,000,000-byte buffer.
                if( contentLength >= 0 )
                {
                    ((Buffer) buffer).rewind();
                    return buffer;
                }
                else
                {
                    // 如果服务器没有返回长度，buffer的容量从1MB开始
                    // 而我们需要一个position大小合适的buffer
                    ByteBuffer ret = ByteBuffer.allocate(buffer.position());
                    ret.put(buffer.array(),0,buffer.position());
                    ((Buffer) ret).rewind();
                    return ret;
                }
            }
            catch( MalformedURLException e )
            {
                throw new InvalidParameterException("OSS.downloadUrlToByteBuffer: bad url format");
            }
            catch( FileNotFoundException e )
            {
                // FileNotFoundException, e.g. from getInputStream on a missing object, is rethrown
                // before the generic handler. That handler would otherwise turn it into
                // NetworkErrorException, since input is still null at that point.
                throw e;
            }
            catch( IOException e )
            {
                if( input == null )
                    throw new NetworkErrorException("OSS.downloadUrlToByteBuffer: can not connect to url:"+Url);
                else
                    throw new IOException("OSS.downloadUrlToByteBuffer: error occured while downloading");
            }
            finally
            {
                if( input != null )
                    input.close();
            }
        }
        catch( Throwable t )
        {
            // Catches everything, including the checked exceptions thrown above, and rethrows each
            // unchanged without a throws clause.
            throw OssClient.<RuntimeException>sneakyThrow( t );
        }
    }

    /**
     * Opens strFile and hands it to uploadStreamToUrl. A missing file throws NullPointerException,
     * but every exception from opening or uploading is dropped, so a failed upload returns
     * normally. Only an IOException from closing the file reaches the caller.
     */
    public static void uploadFileToUrl( String       Endpoint,
                                        String       Bucket,
                                        String       AccessKeyId,
                                        String       Secret,
                                        String       Url,
                                        boolean      SignedUrl,
                                        String       strFile,
                                        ProgressListener listener
    ) throws IOException
    {
        File file = new File(strFile);
        if( !file.exists() )
            throw new NullPointerException("OSS.uploadFileToUrl: file is not exist");

        FileInputStream fileInput = null;
        try
        {
            fileInput = new FileInputStream(file);
            uploadStreamToUrl( Endpoint, Bucket, AccessKeyId, Secret, Url, SignedUrl, fileInput, listener );
        }
        catch( Exception e )
        {
            // 上传失败时忽略异常
        }
        finally
        {
            // The caller-owned stream is closed here because uploadStreamToUrl never closes its
            // input.
            if( fileInput != null )
                fileInput.close();
        }
    }

    /**
     * PUTs the remaining bytes of fsInput to Url as application/octet-stream. It does not check
     * the network state and does not close fsInput. Success requires HTTP 200; any other status
     * throws NetworkErrorException.
     */
    public static void uploadStreamToUrl( String       Endpoint,
                                          String       Bucket,
                                          String       AccessKeyId,
                                          String       Secret,
                                          String       Url,
                                          boolean      SignedUrl,
                                          InputStream  fsInput,
                                          ProgressListener listener
    ) throws IOException, NetworkErrorException, InterruptedException
    {
        if( Url == null )
            throw new NullPointerException("OSS.uploadFileToUrl: url is null");

        OutputStream       output = null;
        // available() is read once, before any byte is sent. It becomes both the Content-Length
        // header and the total passed to the listener.
        long               filesize = fsInput.available();

        try
        {
            try
            {
                // 设置PUT连接
                URL url = new URL(SignedUrl ? Endpoint+Url : Url);
                // Set process-wide before the connection is opened. It is the JDK switch that
                // allows restricted headers such as Content-Length to be set by hand.
                System.setProperty("sun.net.http.allowRestrictedHeaders", "true");
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                con.setRequestMethod("PUT");
                con.setDoOutput(true);
                con.setRequestProperty("Content-Type", "application/octet-stream");
                con.setRequestProperty("Content-Length", String.valueOf(filesize));
                if( SignedUrl )
                {
                    String strDate = getHttpDate();
                    String strContentMd5 = "";
                    String strCanonicalizedResource = "";
                    String strCanonicalizedOSSHeaders = "";
                    String str2sign = "";
                    String strAuth = "";

                    // The string to sign is "PUT", an empty MD5 line, the same content type as the
                    // Content-Type header, the date, then "/Bucket/" and Url. Example: Bucket b
                    // and Url a/c.txt give "PUT\n\napplication/octet-stream\n<date>\n/b/a/c.txt".
                    str2sign += strCanonicalizedResource;
                    str2sign += "PUT" + "\n";
                    str2sign += strContentMd5 + "\n";
                    str2sign += "application/octet-stream" + "\n";
                    str2sign += strDate + "\n";
                    str2sign += strCanonicalizedOSSHeaders;
                    str2sign += "/" + Bucket + "/";
                    str2sign += Url;

                    try
                    {
                        strAuth = ossSignature( AccessKeyId, Secret, str2sign );
                    }
                    catch( Exception e )
                    {
                        Log.e("OSSException", "Get OSS signature failed!");
                    }

                    con.setRequestProperty("Date", strDate);
                    con.setRequestProperty("Authorization", strAuth);
                }

                // 获取输出流
                output = con.getOutputStream();

                // 准备上传
                int total_uploaded= 0;
                // 循环拷贝缓冲大小为100KB
                byte[] byte_buf = new byte[100*1024];
                int len_read;
                // The listener counts bytes handed to the connection, since the server's response
                // is only read after the loop.
                while ((len_read = fsInput.read(byte_buf, 0, byte_buf.length)) != -1)
                {
                    output.write( byte_buf, 0, len_read );
                    total_uploaded += len_read;

                    if( listener != null && !listener.onProgress( total_uploaded, filesize ) )
                        throw new InterruptedException("OSS.uploadFileToUrl: uploading is interrupted");
                }

                // 完成时最后写一下
                output.flush();

                // 按返回代码判断是否上传成功
                if( con.getResponseCode() != HttpURLConnection.HTTP_OK )
                {
                    // On a non-200 status the error body is read line by line into one string
                    // without newlines and logged with the code. Either way NetworkErrorException
                    // is thrown. It is not an IOException, so it skips the catches below.
                    String strErr = "";

                    try
                    {
                        InputStreamReader in = new InputStreamReader(con.getErrorStream());
                        BufferedReader buffer = new BufferedReader(in);
                        String inputLine = null;
                        StringBuffer resultBuffer = new StringBuffer();
                        while ((inputLine = buffer.readLine()) != null)
                        {
                            resultBuffer.append(inputLine);
                        }
                        strErr = resultBuffer.toString();
                        buffer.close();

                        Log.e("OSSException", "code:" + con.getResponseCode() + " error: " + strErr);
                    }
                    catch( Throwable t )
                    {
                        throw new NetworkErrorException("OSS.uploadFileToUrl: uploading failed");
                    }

                    throw new NetworkErrorException("OSS.uploadFileToUrl: uploading failed");
                }
            }
            catch( FileNotFoundException e )
            {
                // 文件找不到就上传失败了
                throw new FileNotFoundException("OSS.uploadFileToUrl: file does not exist");
            }
            catch( MalformedURLException e )
            {
                throw new InvalidParameterException("OSS.uploadFileToUrl: bad url format");
            }
            catch( IOException e )
            {
                // output == null means the failure came before getOutputStream succeeded, so it is
                // reported as a connection failure; after that it is an upload error. A
                // FileNotFoundException was already turned into one with a fixed message by the
                // catch above.
                if( output == null )
                    throw new NetworkErrorException("OSS.uploadFileToUrl: can not connect to url:"+Url);
                else
                    throw new IOException("OSS.uploadFileToUrl: error occurred while uploading");
            }
        }
        finally
        {
            // Only the connection's output stream is closed here; fsInput stays open for the
            // caller.
            if( output != null )
                output.close();
        }
    }
}
