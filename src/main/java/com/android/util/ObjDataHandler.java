package com.android.util;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 * 工具类，用于序列化对象、反序列化对象和克隆对象。
 * 除了序列化对象外，该类还提供了多种方式来读取对象（输入流、本地文件、远程主机）。
 * 例如，使用 {@link #deepClone(Object)} 方法封装了
 * {@link PipedInputStream}、{@link PipedOutputStream}、{@link ObjectOutputStream} 
 * 和 {@link ObjectInputStream} 4个类及其相关方法，调用时只需提供非空的Object对象即可。
 */
public class ObjDataHandler {
    private ObjDataHandler(){}
    /**
     * 将 java.io.Serializable 对象写到指定的输出流中。写出时发生的异常会被打印而不会抛出。
     * @param os 对象将被写入的输出流
     * @param obj 待写入的对象，必须实现 java.io.Serializable 接口。
     * @throws IOException
     * @exception NullPointerException 如果 <code>os</code> 为 null。
     */
    public static void writeObject(OutputStream os, Object obj) throws IOException{
        if(os==null){
            throw new NullPointerException("OutputStream 'os' is null");
        }
        try{
            BufferedOutputStream bos = new BufferedOutputStream(os);
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(obj);
            oos.flush();
            oos.close();
        }catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * 将对象发送到远程主机，并读取远程主机返回的对象。
     * @param url 远程主机地址，通常是某个网络协议地址。例如，“http://”
     * @param o 待传送的对象
     * @return 远程主机要求返回的 java.io.Serializable 对象
     * @throws IOException
     * @throws ClassNotFoundException
     * @exception NullPointerException if string url is null.
     */
    public static Object sendObject(String url,Object o) throws IOException,ClassNotFoundException{
        if(url==null){
            throw new NullPointerException("String 'url' is null");
        }
        URL url2=new URL(url);
        URLConnection conn=url2.openConnection();
        conn.setDoOutput(true);
        conn.setUseCaches(false);
        conn.setRequestProperty("Content-Type","application/octet-stream");
        conn.connect();
        writeObject(conn.getOutputStream(),o);
        return readObject(conn.getInputStream());
    }
    
    /**
     * 将 java.io.Serializable 对象写到本地主机某个文件中。
     * @param context 上下文
     * @param file 对象将被写入的文件
     * @param obj 待写入的对象，必须实现 java.io.Serializable 接口。
     * @throws IOException
     * @exception NullPointerException 如果 <code>file</code> 为 null。
     * @see #writeObject(OutputStream, Object)
     */
    public static void writeObject(Context context,String file, Object obj) throws IOException{
        if(file==null){
            throw new NullPointerException("String 'file' is null");
        }
        writeObject(context.openFileOutput(file, Context.MODE_PRIVATE),obj);
    }
    
    /**
     * 从指定的输入流中读取一个 java.io.Serializable 对象。
     * @param is 对象将被读取的输入流
     * @return 读取到的对象
     * @throws IOException
     * @throws ClassNotFoundException
     * @exception NullPointerException 如果 <code>is</code> 为 null。
     * @see #readObject(Context, String)
     */
    public static Object readObject(InputStream is) throws IOException,ClassNotFoundException{
        if(is==null){
            throw new NullPointerException("InputStream 'is' is null");
        }
        BufferedInputStream bis = new BufferedInputStream(is);
        ObjectInputStream ois = new ObjectInputStream(bis);
        Object obj = ois.readObject();
        ois.close();
        return obj;
    }
    
    /**
     * 从远程主机接收一个 java.io.Serializable 对象。
     * @param url 远程主机地址，通常是某个网络协议地址。例如，“http://”
     * @return 接收到的对象
     * @throws IOException
     * @throws ClassNotFoundException
     * @exception NullPointerException if string url is null.
     * @see #sendObject(String, Object)
     */
    public static Object receiveObject(String url) throws MalformedURLException, IOException, ClassNotFoundException{
        if(url==null){
            throw new NullPointerException("string 'url' is null");
        }
        URL url2=new URL(url);
        URLConnection conn=url2.openConnection();
        conn.setUseCaches(false);
        conn.connect();
        return readObject(conn.getInputStream());
    }
    /**
     * 从本地文件系统中读取一个 java.io.Serializable 对象。
     * @param context 上下文
     * @param file 对象将被读取的文件
     * @return 读取到的对象
     * @throws FileNotFoundException
     * @throws IOException
     * @throws ClassNotFoundException
     * @exception NullPointerException if string file is null.
     */
    public static Object readObject(Context context,String file) throws FileNotFoundException, IOException, ClassNotFoundException{
        if(file==null){
            throw new NullPointerException("string 'file' is null");
        }
        return readObject(context.openFileInput(file));
    }
    
    /**
     * 深层克隆一个指定的对象。该方法要求 obj 为可序列化和可克隆的。
     * 对象在另一个线程中被写入管道，并在当前线程中读出。
     * @param obj 需要克隆的对象
     * @return 返回克隆的新对象，它与原对象相互独立。
     * @throws IOException
     * @throws ClassNotFoundException
     * @exception IllegalArgumentException if obj isn't serializable and cloneable.
     * <br>Be Careful: this clone is different from Object Clone Method.
     * While clone method is simple-clone, this method will clone
     * everything reachable from the given obj.
     */
    public static Object deepClone(final Object obj) throws IllegalArgumentException, IOException, ClassNotFoundException{
        if((!Cloneable.class.isAssignableFrom(obj.getClass()))||
                (!Serializable.class.isAssignableFrom(obj.getClass()))){
            throw new IllegalArgumentException(obj.getClass().getName()+
                    " can't be cloned! It must implements Cloneable and Serializable!");
        }
        final PipedOutputStream pos=new PipedOutputStream();
        PipedInputStream pis=new PipedInputStream(pos);
        Thread thread=new Thread(){
            public void run(){
                try{
                    writeObject(pos, obj);
                }catch(IOException e){
                    e.printStackTrace();
                }
            }
        };
        thread.start();
        return readObject(pis);
    }
}
