/*
 * Static helpers for paths and files: separator normalisation, recursive deletion, file and tree
 * copying, text writing, and size and suffix formatting. Copy and write methods first pass paths
 * through getPath. deletePath and cleanPath recurse into each other to empty a tree bottom-up.
 * copyDir delegates to copyFiles, which recurses per subdirectory and hands files to copyFile.
 */
package com.android.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigDecimal;

/**
 * 工具类，用于对文件和目录进行常规的操作，比如拷贝、删除等。
 */
public class FileUtil {
	private FileUtil(){}
	
	/**
	 * Binary units; GB is 1073741824, which still fits in a long.
	 */
	public static final long KB=1024;
	public static final long MB=KB*1024;
	public static final long GB=MB*1024;
	

	
	/**
	 * 删除 <code>path</code>文件夹及其子文件夹下的所有文件，并删除 <code>path</code>本身。
	 * @param path    目录
	 * @return    成功执行返回true，否则返回false。
	 * @throws IOException 如果目标不存在，或者不是文件夹
	 */
	public static boolean deletePath(String path) throws IOException{
		File delPath=new File(path);
		// File.delete removes only empty directories, so the contents go first; if clearing fails,
		// the directory is kept and false is returned.
		return cleanPath(path)?delPath.delete():false;
	}
	/**
	 * 清除 <code>path</code>文件夹及其子文件夹下的所有文件。
	 * 该方法对path变量所指定的文件路径下的所有文件和文件夹执行删除操作。
	 * 但不删除 <code>path</code>本身
	 * @param path        待清空文件夹
	 * @return    成功执行返回true，否则返回false。
	 * @throws IOException 如果目标不存在，或者不是文件夹
	 */
	public static boolean cleanPath(String path) throws IOException{
		File filePath=new File(path);
		
		// Missing paths and plain files raise FileNotFoundException, which is an IOException,
		// rather than returning false.
		if((!filePath.exists())||(!filePath.isDirectory())){
			throw new FileNotFoundException("path '"+path+"' is not found!");
		}
		String[] fileList=filePath.list();
		// Stops at the first entry that cannot be removed and leaves the later ones; entries that
		// are neither file nor directory are skipped.
		for(int i=0;i<fileList.length;i++){
			File file=new File(filePath,fileList[i]);
			if((file.isDirectory())&&(!deletePath(file.toString()))){//如果为目录且清除失败
				return false;
			}
			else if(file.isFile()&&(!file.delete())){
				return false;
			}
		}
		return true;
	}

	/**
	 * 工具方法，向文件写出一个字符串。
	 * @param file    欲写入字符串的文件。当文件不存在时程序会自动创建，其父路径也会被创建。
	 * @param text    待写入的字符串
	 * @throws IOException
	 */
	public static void writeText(String file, String text) throws IOException{
		// getFile creates missing parent folders; FileWriter truncates an existing file and uses
		// the platform default charset.
		BufferedWriter bfw = new BufferedWriter(new FileWriter(getFile(file,true)));
		bfw.write(text);
		bfw.flush();
		bfw.close();
	}
	
	public static File getFile(String file,boolean createParentPath){
		String path=getPath(file);
		if(createParentPath){
			// For "logs/day/a.txt" on a '/' system the index is 8, so "logs/day/" is created; a
			// bare name creates nothing.
			int index=path.lastIndexOf(File.separator);
			if(index!=-1){
				File dir=new File(path.substring(0,index+1));
				if(!dir.exists()){
					dir.mkdirs();
				}
			}
		}
		return new File(path);
	}
	
	/**
	 * 参数filePath的斜杠风格由Windows风格（'\\'）和linux风格('/')统一为Java风格 File.separatorChar
	 * @param filePath 文件路径字符串
	 * @return Java风格的文件路径
	 */
	public static  String getPath(String filePath){
		// Both slash styles become the local one: "a\\b/c" turns into "a/b/c" on Linux and
		// "a\\b\\c" on Windows.
		return filePath.replace('/', File.separatorChar).replace('\\', File.separatorChar);
	}
	
	/**
	 * 将指定单个文件拷贝到指定路径下。若目标文件已经存在，则会被覆盖。
	 * @param sourcePath 程序的源文件
	 * @param targetPath 程序的目标文件将被拷贝到哪个路径下
	 * @param createPath 若该变量为 true，则路径不存在时将被创建；否则不创建。
	 * @throws IOException
	 */
	public static void copyFile(String sourcePath,String targetPath, boolean createPath) throws IOException{
		String path=getPath(sourcePath);
		// Dropping a trailing separator keeps the file name taken below from being empty; an empty
		// path throws StringIndexOutOfBoundsException.
		if(path.charAt(path.length()-1)==File.separatorChar){
			path=path.substring(0,path.length()-1);
		}
		String path2=getPath(targetPath);
		if(path2.charAt(path2.length()-1)!=File.separatorChar){
			path2+=File.separatorChar;
		}
		if(createPath==true){
			File file=new File(path2);
			if(!file.exists()){
				file.mkdirs();
			}
		}
		// Appends the source name, so copying "in/a.txt" into "out" gives "out/a.txt".
		path2=path2+path.substring(path.lastIndexOf(File.separatorChar)+1);
		try{
			BufferedInputStream in=new BufferedInputStream(new FileInputStream(path));
			BufferedOutputStream out=new BufferedOutputStream(new FileOutputStream(path2));
			// Writes only count bytes, since the last 1024-byte read is usually partial.
			byte[] numBytes=new byte[1024];
			int count;
			while((count=in.read(numBytes))!=-1){
				out.write(numBytes,0,count);
			}
			in.close();
			out.flush();
			out.close();
		}
		catch(Exception e){
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * 将指定路径下所有文件拷贝到目标路径。
	 * @param sourcePath 程序的源文件所在路径
	 * @param targetPath 程序的目标文件将被拷贝到哪个路径下
	 * @param createPath 若该变量为 true，则路径不存在时将被创建；否则不创建。
	 * @throws IOException
	 * @exception IllegalArgumentException if string sourcePath is not a directory. 
	 */
	public static void copyFiles(String sourcePath,String targetPath,boolean createPath) throws IOException{
		String path=getPath(sourcePath);
		if(path.charAt(path.length()-1)==File.separatorChar){
			path=path.substring(0,path.length()-1);
		}
		String path2=getPath(targetPath);
		if(path2.charAt(path2.length()-1)!=File.separatorChar){
			path2+=File.separatorChar;
		}
		
		File source=new File(path);
		if(!source.isDirectory()){
			throw new IllegalArgumentException("string 'sourcePath' is not directory");
		}
		if(createPath==true){
			File file=new File(path2);
			if(!file.exists()){
				file.mkdirs();
			}
		}
		String[] pathList=source.list();
		for(int i=0;i<pathList.length;i++){
			String pathName=pathList[i];
			String path3=path+File.separatorChar+pathName;
			File temp=new File(path3);
			// Subdirectories recurse into a same-named folder under the target with createPath
			// true, so nested folders are made whatever the caller passed.
			if(temp.isDirectory()){
				copyFiles(path3, path2+File.separatorChar+pathName,true);
			}
			else{
				copyFile(path3, path2,true);
			}
		}
	}
	/**
	 * 先在目标目录下创建文件夹 <code>source</code> ，再将 <code>source</code>下的
	 * 所有文件拷贝到新文件夹下。
	 * @param sourcePath 程序的源文件所在路径
	 * @param targetPath 程序的目标文件将被拷贝到哪个路径下
	 * @param createPath 若该变量为 true，则路径不存在时将被创建；否则不创建。
	 * @throws IOException
	 * @exception IllegalArgumentException if string sourcePath is not a directory.
	 */
	public static void copyDir(String sourcePath,String targetPath,boolean createPath) throws IOException{
		String path=getPath(sourcePath);
		if(path.charAt(path.length()-1)==File.separatorChar){
			path=path.substring(0,path.length()-1);
		}
		String path2=getPath(targetPath);
		if(path2.charAt(path2.length()-1)!=File.separatorChar){
			path2+=File.separatorChar;
		}
		File sourceDir=new File(path);
		if(!sourceDir.isDirectory()){
			throw new IllegalArgumentException("string 'sourcePath' is not directory");
		}
		if(createPath==true){
			File file=new File(path2);
			if(!file.exists()){
				file.mkdirs();
			}
		}
		// Unlike copyFiles, the contents land in a folder named after the source, so copying
		// "data/pics" into "backup" ends in "backup/pics".
		copyFiles(path, path2+path.substring(path.lastIndexOf(File.separatorChar)+1),true);
	}
	/**
	 * 格式化文件长度。
	 * @param file 程序将要读取长度的目标文件
	 * @return 文件长度格式化后的结果，精确到小数点第2位，单位为GB、MB、KB或者Byte。
	 * 如果目标文件不存在或者不是文件，则返回null。
	 */
	public static String formatFileLength(File file){
		String result;
		if(!file.isFile()){
			result=null;
		}
		else{
			double length=file.length();
			String unit="Byte";
			// Takes the largest unit not above the length: 1536 bytes becomes 1.5 with "KB", then
			// is rounded half-up to two places; anything under 1024 stays in bytes.
			if(length>=GB){
				length/=GB;
				unit="GB";
			}
			else if(length>=MB){
				length/=MB;
				unit="MB";
			}
			else if(length>=KB){
				length/=KB;
				unit="KB";
			}
			result=MathUtil.round(length, 2, BigDecimal.ROUND_HALF_UP)+unit;
		}
		return result;
	}
	/**
	 * 工具方法，获取某个文件的后缀名。
	 * @param file 待获取后缀名的文件
	 * @return 若该文件存在后缀，则返回后缀字符串；否则返回 length()=0 的空字符串。
	 * 如果目标文件不存在或者不是文件，则返回null。
	 */
	public static String getFileNameSuffix(File file){
		String result;
		if(!file.isFile()){
			result=null;
		}
		else{
			String fileName=file.getName();
			int index=fileName.lastIndexOf('.');
			// Takes the text after the last dot: "a.tar.gz" gives "gz" and "a." gives ""; with no
			// dot the index is the name length, which also gives "".
			result=fileName.substring(index==-1?fileName.length():index+1);
		}
		return result;
	}
}
