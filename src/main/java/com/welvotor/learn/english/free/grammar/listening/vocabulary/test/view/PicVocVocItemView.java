/*
 * Renders one row of a picture-vocabulary list by inflating the row layout into itself; setLesson
 * then fills in the word, the like icon, the like count and the image. If the image is already in
 * an images folder under the app file directory, it is read from there. Otherwise, when online,
 * the same remote file is downloaded into that folder while Picasso shows it from the network, so
 * later displays use the local copy. Like taps are passed to the list activity, which must be the
 * context this view was built with.
 */
package com.welvotor.learn.english.free.grammar.listening.vocabulary.test.view;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.R;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.entities.PicVocVoc;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.helper.TrungstormsixHelper;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.picvoc.ListPicVocVocsActivity;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;

public class PicVocVocItemView extends RelativeLayout {

	/**
	 * setLesson casts this to ListPicVocVocsActivity when forwarding like taps, so any other
	 * context fails at the cast.
	 */
	Context mContext;

	public PicVocVocItemView(Context context) {
		super(context);
		mContext=context;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.picvoc_item_list_voc, this, true);
	}
	
	/**
	 * Both constructors inflate the same layout with attachToRoot true, so its widgets become
	 * children of this layout and findViewById finds them.
	 */
	public PicVocVocItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext=context;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.picvoc_item_list_voc, this, true);
	}

	public void setLesson(final PicVocVoc lesson) {
		TextView lessonTitle=(TextView)findViewById(R.id.lessonTitle);
		lessonTitle.setText(Html.fromHtml(lesson.getVoc()));
		
		ProgressBar firstBar=(ProgressBar) findViewById(R.id.firstBar);
		firstBar.setVisibility(View.VISIBLE);
		firstBar.setMax(0);
		firstBar.setProgress(1);
		
		final ImageView like=(ImageView)findViewById(R.id.imgGrmLike);
		// The activity's setVote gets the icon and count views so it can update them after a vote.
		setLike(like, lesson.getLiked());
		final TextView numbLike=(TextView)findViewById(R.id.tvNumbLike);
		numbLike.setText(lesson.getNumb_liked()+" ");
		like.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((ListPicVocVocsActivity)mContext).setVote(lesson.getId(),like,numbLike);
			}
		});
		
		ImageView lessonImg=(ImageView)findViewById(R.id.lessonImg);
		setImage(lessonImg,lesson);
	}
	
	public void setImage(final ImageView lessonImg,PicVocVoc lesson) {
		// Creates the folder first, so the canonical-path check and the download write have an
		// existing target.
		String path=TrungstormsixHelper.getFileDir(mContext)+"/images/";
		File dir = new File(path);
		if(!dir.exists()) {
			dir.mkdirs();
		}
		
		String nameImages=lesson.getImage();
		// Only the local file name drops the "new/" part; the download URL still uses the full
		// value. For example, "new/cat.jpg" is stored as images/cat.jpg.
		nameImages=nameImages.replace("new/", "");
		final String pathImage=TrungstormsixHelper.getFileDir(mContext)+"/images/"+nameImages;
		File imgFile=new File(pathImage);
		// The sync icon shows until one of the loads below replaces it.
		lessonImg.setImageDrawable(getResources().getDrawable(R.drawable.ic_sync));
		
		// A name that resolves outside the images folder, such as one containing "../", gets the
		// no-image icon, and nothing is read or downloaded.
		if(!isInsideDir(dir, imgFile)) {
			Picasso.with(mContext).load(R.drawable.ic_no_image).into(lessonImg);
			return;
		}
		
		try {
			if(imgFile.exists()) {
				Picasso.with(mContext)
				.load(imgFile)
				.placeholder(R.drawable.ic_sync)
				.error(R.drawable.ic_sad)
				.fit()
				.centerCrop()
				.into(lessonImg);		
				
			} else {
				if(TrungstormsixHelper.isInternetConnected(mContext)) {
					// Cache the image locally while showing it from the network
					  Ion.with(mContext)
					  .load("http://api.vocab-images.example/image/picvoc/"+lesson.getImage())
					  .write(new File(pathImage))
					  .setCallback(new FutureCallback<File>() {
					      @Override
					      public void onCompleted(Exception e, File file) {
					    	  // Deleting the partial file on failure keeps the exists() check from
					    	  // treating a broken file as cached next time.
					    	  if(e!=null) {
					    		  new File(pathImage).delete();
					    		  Picasso.with(mContext).load(R.drawable.ic_no_image).into(lessonImg); 
					    	  }
					      }
					  });
					// The image is shown from the network right away instead of waiting for the
					// download to finish.
					Picasso.with(mContext)
					.load("http://api.vocab-images.example/image/picvoc/"+lesson.getImage())
					.placeholder(R.drawable.ic_sync)
					.error(R.drawable.ic_sad)
					.fit()
					.centerCrop()
					.into(lessonImg);
				} else {
					// When offline, there is nothing local and nothing to fetch, so the no-wifi
					// icon is shown.
					Picasso.with(mContext).load(R.drawable.ic_no_wifi).into(lessonImg); 
				}
			}
		} catch(Exception e) {
			
		}
	}
	
	private static boolean isInsideDir(File dir, File child) {
		try {
			// The trailing separator stops a sibling such as /x/images2/a.jpg from matching the
			// prefix /x/images.
			String base = dir.getCanonicalPath() + File.separator;
			return child.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			// If a path cannot be resolved, the file counts as outside the folder.
			return false;
		}
	}
	
	private void setLike(ImageView like, boolean isLike) {
		if(isLike) {
			like.setImageResource(R.drawable.ic_action_favorite);
		} else {
			like.setImageResource(R.drawable.ic_action_favorite_outline);
		}
	}
	
	/**
	 * Hàm hiển thị title của list
	 * @param lesson
	 * @param index số thứ tự hiển thị trước title
	 */
	public void setLesson(PicVocVoc lesson,int index) {
		TextView lessonTitle=(TextView)findViewById(R.id.lessonTitle);
		// The index is put before the word, as in "3. cat".
		lessonTitle.setText(index+". "+Html.fromHtml(lesson.getVoc()));
		
		ProgressBar firstBar=(ProgressBar) findViewById(R.id.firstBar);
		firstBar.setVisibility(View.VISIBLE);
		firstBar.setMax(0);
		firstBar.setProgress(1);
		
	}
	
	@Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	
	}

}
