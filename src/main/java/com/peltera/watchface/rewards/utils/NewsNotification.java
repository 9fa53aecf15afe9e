/*
 * Shows each news item that is flagged for notification and was not shown on an earlier run, then
 * records which items have been seen. The constructor makes sure the storage directory exists and
 * starts a background task that reads the comma-separated ids saved last time. Each line read is
 * parsed on the UI thread into previousNewsIdArrayList. When reading ends, each new notify item
 * becomes a system notification or a MainActivity launch, depending on the notification flag. The
 * file is then rewritten with the current ids.
 */
package com.peltera.watchface.rewards.utils;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.peltera.watchface.rewards.activities.MainActivity;
import com.peltera.watchface.rewards.data.NewsUpdate;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

public class NewsNotification {
	private final String TAG = "NewsNotification";

	private Context context;
	private ArrayList<NewsUpdate> newsUpdateArrayList;
	private ArrayList<Integer> previousNewsIdArrayList;
	private boolean notification;

	/**
	 * Static, so every instance reads and writes the same directory under the external storage
	 * root.
	 */
	static File previousNewsFilePath = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "PelteRa/WatchFaces");
	private String previousNewsFileName = "peltera_watchface_news.nws";
	private File previousNewsFile;

	private int notification_id = 101;
	private final String NOTIFICATION_ID = "notification_id";

	public NewsNotification(){
		//Empty Constructor
	}

	public NewsNotification(Context context, ArrayList<NewsUpdate> newsUpdateArrayList, boolean notification){
		this.newsUpdateArrayList = newsUpdateArrayList;
		this.context = context;
		this.notification = notification;
		previousNewsIdArrayList = new ArrayList<>();
		// Must run before the task starts because it assigns previousNewsFile, the file the task
		// reads.
		checkFile();
		new downloadPreviousNewsUpdateTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, previousNewsFile);
	}

	private void checkFile(){
		if(!previousNewsFilePath.isDirectory()){
			previousNewsFilePath.mkdirs();
		}
		previousNewsFile = new File(previousNewsFilePath + "/" + previousNewsFileName);

	}

	/**
	 * Overwrites the file with the ids of the current list only, each followed by a comma; ids 3
	 * and 7 give "3,7,", so ids from older runs that are not in this list are forgotten.
	 */
	private void writeFile(){
		try{
			File previousNewsFile = new File(previousNewsFilePath, previousNewsFileName);
			FileWriter writer = new FileWriter(previousNewsFile);
			for (NewsUpdate newsUpdate : newsUpdateArrayList) {
				writer.append(newsUpdate.getId() + ",");
			}
			writer.flush();
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private class downloadPreviousNewsUpdateTask extends AsyncTask<File, String, Void> {       //Reads the ids of previously shown news

		@Override
		protected Void doInBackground(File... file) {
			// On a first run the file does not exist, the IOException is logged and the task still
			// completes, so onPostExecute sees an empty id list.
			try (BufferedReader reader = new BufferedReader(new FileReader(file[0]))) {
				String previousNews;
				while((previousNews = reader.readLine() )!= null) {
					// Hands each line to onProgressUpdate, so previousNewsIdArrayList is only
					// changed on the UI thread.
					publishProgress(previousNews);
				}

			} catch (IOException ioe) {
				ioe.printStackTrace();
				Log.d(TAG, "error reading the file");
			}catch (Exception e) {
				e.printStackTrace();
				Log.d(TAG, "Error");
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(String... progress) {

			// A saved line "3,7," splits into "3" and "7" because split drops trailing empty
			// strings; an empty line gives one empty string, which fails to parse and is skipped.
			String[] ids = progress[0].split(",");
			for(String id : ids){
				try{
					previousNewsIdArrayList.add(Integer.parseInt(id));
				} catch (NumberFormatException nfe) {
					nfe.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();				}
			}

		}

		@Override
		protected void onPostExecute(Void aVoid) {
			// With an empty id list every item with isNotify is shown; otherwise only notify items
			// whose id is not in the list are shown.
			for(int i=0; i<newsUpdateArrayList.size(); i++){
				if(previousNewsIdArrayList.size()>0) {
					if (!previousNewsIdArrayList.contains(newsUpdateArrayList.get(i).getId())) {
						if (newsUpdateArrayList.get(i).isNotify()) {
							if (notification) {
								newsNotification(newsUpdateArrayList.get(i));
							} else {
								newsDialog(newsUpdateArrayList.get(i));
							}
						}
					} else {
						Log.d(TAG, "No New News to Display...");
					}
				}else{
					if (newsUpdateArrayList.get(i).isNotify()) {
						if (notification) {
							newsNotification(newsUpdateArrayList.get(i));
						} else {
							newsDialog(newsUpdateArrayList.get(i));
						}
					}
				}

			}
			// Runs after dispatching, so items shown now count as previous on the next run.
			writeFile();

		}
	}

	/**
	 * Does nothing when context is null, as with the empty constructor; FLAG_ACTIVITY_NEW_TASK
	 * lets the launch work from a context that is not an Activity.
	 */
	public void newsDialog(NewsUpdate newsUpdate){
		if(context!=null){
			Intent intent = new Intent(context, MainActivity.class);
			intent.setAction("displayNewsAlert");
			intent.putExtra("id", newsUpdate.getId());
			intent.putExtra("title", newsUpdate.getTitle());
			intent.putExtra("body", newsUpdate.getBody());
			intent.putExtra("link", newsUpdate.getLink());
			intent.putExtra("linkDescription", newsUpdate.getLinkDescription());
			intent.putExtra("linkPicture", newsUpdate.getLinkPicture());
			intent.putExtra("linkAnimation", newsUpdate.getAnimatedGif());
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}

	private void newsNotification(NewsUpdate newsUpdate){

		// The news id is passed as the id argument of displayNotification.
		Utils.displayNotification(context, newsUpdate.getId(),
				Utils.createNotification(context, "notificationChannelNews", newsUpdate.getTitle(), newsUpdate.getBody(), true));

	}


}
