/*
 * Full-screen, zoomable viewer for an image whose URL arrives in the ultra_url extra, with a copy
 * kept in a local cache directory. On each resume a background task asks the server for the file's
 * content length. loadUltraPhoto then shows the cached file if its size matches, or deletes it and
 * runs BackgroundDownTask to download it again. Both paths end in displayLocalPhoto, which decodes
 * the file and attaches PhotoViewAttacher for zooming, and getFileName supplies the cache file
 * name from the URL's last path segment.
 */
package com.calromex.moabebe.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.widget.ImageView;

import com.calromex.moabebe.R;
import com.calromex.moabebe.util.FileManager;
import com.calromex.moabebe.util.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * 초음파 사진을 확대해서 보여주는 화면
 */
public class UltraPhotoActivity extends BaseActivity {
	private final String TAG = "UltraPhotoActivity";

	private ImageView photoView;
	private PhotoViewAttacher photoViewAttacher;
	private String fileName;
	private long fileSize;
	private String ultraUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// TODO 일단 StrictMode 걸어 놓 - 추후 코드 구조 개선 필요
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build(); 
		StrictMode.setThreadPolicy(policy);

		setContentView(R.layout.activity_ultra_photo);
		photoView = (ImageView)findViewById(R.id.ultraphotoview);

		// getFileName needs an absolute URL in this extra; the name computed here is only logged,
		// because loadUltraPhoto derives it again.
		ultraUrl = getIntent().getStringExtra("ultra_url");
		fileName = getFileName(ultraUrl);

		LogUtil.d(TAG, "fileUrl : "+ultraUrl);
		LogUtil.d(TAG, "filename : "+fileName);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The server's file size is asked off the UI thread; the photo loads once it is known.
		new AsyncTask<Void, Void, Long>() {
			@Override
			protected Long doInBackground(Void... params) {
				try {
					// An IOException gives 0 here, and getContentLengthLong gives -1 when the
					// length is unknown; neither equals a cached file's positive length, so both
					// lead to a fresh download.
					return getFileSize(ultraUrl);
				} catch (IOException e) {
					e.printStackTrace();
					return 0L;
				}
			}

			@Override
			protected void onPostExecute(Long size) {
				// onPostExecute runs on the main thread, so the load that follows may touch views.
				fileSize = size;
				LogUtil.d(TAG, "fileSize : "+fileSize);
				loadUltraPhoto(ultraUrl, fileSize);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * 초음파 사진표시
	 * @param fileUrl 
	 * @param fileSize 
	 */
	private void loadUltraPhoto(String fileUrl, long fileSize) {
		String filename = getFileName(fileUrl);

		File dirFile = FileManager.getInstance().getUltraDirPath(this);
		File file = new File(dirFile, filename);

		// If the cache directory cannot be created, a toast is shown and the screen closes without
		// loading.
		if(!dirFile.exists()){
	        boolean isDirMade = dirFile.mkdirs();
	        if(isDirMade == false){
	        	showToast(R.string.msg_download_failed_mkdir);
	        	finish();
	        	return;
			}
		}

		//file이 이미 존재하면 저장된 파일을 화면에 표시한다.
		if(file.exists()) {
			// Reuse needs a non-empty cached file whose length equals the server's content length;
			// for example, a 0-byte leftover or a changed server size makes the code delete the
			// file and download again.
			long savedFileSize = file.length();
			if(savedFileSize > 0 && savedFileSize == fileSize) {
				// The cached file is passed to the media scanner before it is shown; the download
				// path does no scan.
				scanMediaFile(Uri.fromFile(file).toString());
				displayLocalPhoto(Uri.fromFile(file).getPath());
				return;
			} else {
				file.delete();
			}
		}

		new BackgroundDownTask(fileUrl, file).execute();
	}

	/**
	 * file:// 경로의 초음파 사진을 화면에 표시한다.
	 * @param path
	 */
	private void displayLocalPhoto(String path) {
		// decodeFile returns null if the file cannot be decoded, and setImageBitmap(null) then
		// leaves the view empty.
		Bitmap bitmap = BitmapFactory.decodeFile(path);
		photoView.setImageBitmap(bitmap);
		photoViewAttacher = new PhotoViewAttacher(photoView);
	}

	/**
	 * Streams the URL into targetFile in 1024-byte chunks on a background thread, then displays
	 * the file on the main thread.
	 */
	public class BackgroundDownTask extends AsyncTask<Void, Void, String> {

		File targetFile;
		String url;

		public BackgroundDownTask(String url, File target) {
			this.url = url;
			targetFile = target;
        }

        @Override
        protected String doInBackground(Void... params) {
        	int ch;
			HttpURLConnection httpUrlConnection = null;
        	try {
        		//URL설정하고 접속한다. 
                URL url = new URL(this.url);   
                //Http접속 
                httpUrlConnection = (HttpURLConnection)url.openConnection();
                
                //전송모드 설정 기본 get
                httpUrlConnection.setRequestMethod("GET");
                //데이터 읽기 모드
                httpUrlConnection.setDoOutput(false);
                //연결
                httpUrlConnection.connect();

                FileOutputStream fos = new FileOutputStream(targetFile);
                InputStream is = httpUrlConnection.getInputStream();
                
                //데이터를 읽고 저장한다.
                byte[] buf = new byte[1024];
                for(;;){
                	//데이터 읽기
                	ch = is.read(buf);
                	// read returns -1 at end of stream; each write copies only the ch bytes that
                	// were actually read.
                	if(ch == -1) break;
                	//쓰기
                	fos.write(buf, 0, ch);
                }

                //저장 스트림 닫기
                fos.close();
                is.close();
        	} catch (MalformedURLException e) {
        		// Errors are only printed; the task still returns the file URI, and onPostExecute
        		// still tries to display whatever was written.
        		e.printStackTrace();
        	} catch (IOException e) {
        		e.printStackTrace();
        	}
        	
        	return Uri.fromFile(targetFile).toString();
        }
        
        @Override
        protected void onPostExecute(String result) {
        	displayLocalPhoto(targetFile.getPath());
        }
	}

	/**
	 * 지정한 file URI를 스캔한다
	 * @param uriStr
	 */
	private void scanMediaFile(String uriStr) {
	    // The broadcast asks the system media scanner to index the file at this URI.
	    Uri uri = Uri.parse(uriStr); //열고자 하는 파일의 Uri를 가진다.
	    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
	    sendBroadcast(intent);
	}

	/**
	 * 파일의 사이즈를 반환한다.
	 * @param fileUrl
	 * @throws IOException 
	 */
	public static long getFileSize(String fileUrl) throws IOException {
		// 해당 파일 URL
		URL url = new URL(fileUrl);
		// http URL connection
		URLConnection connection = url.openConnection();
		// 길이를 구한다
		return connection.getContentLengthLong();
	}

	/**
	 * file의 이름을 추출해서 리턴한다. 
	 * @param urlStr
	 */
	public String getFileName(String urlStr) {
		String path = "";
		URL url = null;
		
		try {
			url = new URL(urlStr);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		
		// Only the path part is used, so a query string does not affect the name.
		path = url.getPath();
		
		String[] urlArray =               path.split("/");
		
		// split drops trailing empty strings: the path "/a/b/photo.jpg" gives "photo.jpg" and
		// "/a/b/" gives "b".
		return urlArray[urlArray.length-1];
	}
}
