package com.welvotor.learn.english.free.grammar.listening.vocabulary.test.picvoc;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.welvotor.dictionarylibrary.CustomSpanWordUtils;
import com.welvotor.dictionarylibrary.DictionaryDialogGlobe;
import com.welvotor.dictionarylibrary.TranslateWordListenner;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.R;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.entities.PicVocVoc;
import com.welvotor.learn.english.free.grammar.listening.vocabulary.test.helper.TrungstormsixHelper;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItem;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;

/**
 * One page of the pager: word, meaning, type and pronunciation, examples, a flip card with the
 * picture, audio and a like button.
 */
public class PicVocVocFragment extends Fragment implements TranslateWordListenner {

	PicVocVoc ls;
	View rootView;
	TextView tvWord,tvMeaning,tvMeaningTitle,tvExample,tvExampleTitle;
	TextView tvReload; // reload image 
	int position;
	ImageView imgPlay;

	MediaPlayer mediaPlayer;
	DictionaryDialogGlobe dicDialog;
	int currentPos=0;
	boolean isPlaying =false;
	Boolean isPlay = false;
	
	PicVocVocActivity vocActivity;		
	TrungstormsixHelper helper;
	ImageView drawImage;
	
	ImageView imgBtnRotate;	
	TextView tvTypeAndPron;
	ImageView imgLike;
	File img;
	public PicVocVocFragment() {	
		mediaPlayer = null;
	}
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {		
		helper = new TrungstormsixHelper(getActivity());
		vocActivity = (PicVocVocActivity)getActivity();
		// The page index picks the word from the activity, so the activity's lesson list must
		// already be loaded.
		position = FragmentPagerItem.getPosition(getArguments());
		ls = vocActivity.getLesson(position);
		// Inflate the layout for this fragment
		rootView =  inflater.inflate(R.layout.picvoc_fragment_voc, container, false);
		
		tvWord = (TextView) rootView.findViewById(R.id.word);
		tvMeaning = (TextView) rootView.findViewById(R.id.meaning);
		tvMeaningTitle = (TextView) rootView.findViewById(R.id.meanTitle);
		tvExample = (TextView) rootView.findViewById(R.id.example);
		tvExampleTitle = (TextView) rootView.findViewById(R.id.exampleTitle);
		drawImage = (ImageView) rootView.findViewById(R.id.drawImage);
		imgLike = (ImageView) rootView.findViewById(R.id.imgVocLike);

		// The icon starts from the stored flag. Later changes come from the callback in setVote.
		if(ls.getLiked())
			imgLike.setImageResource(R.drawable.ic_action_favorite);
		else
			imgLike.setImageResource(R.drawable.ic_action_favorite_outline);

		imgLike.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((PicVocVocActivity)getActivity()).setVote(ls.getId(),imgLike);
			}
		});
		imgPlay = (ImageView) rootView.findViewById(R.id.imgVocAudio);
		imgBtnRotate = (ImageView) rootView.findViewById(R.id.rotate);
		
		tvTypeAndPron = (TextView) rootView.findViewById(R.id.typeAndPron);
		
		_playAudio();
		// setImage also assigns img, which flashCard and the reload button read.
		setImage();
		// show initview
		_initView();
		// show ad for fragment;
        LinearLayout ll = (LinearLayout) rootView.findViewById(R.id.adView);
        // Shows a banner on pages 2, 7, 12 and so on, every fifth page starting at the third.
        if(position%5 == 2)
        {
        	((PicVocVocActivity)getActivity()).loadFragmentBanner(ll);
        }
        
        tvReload = (TextView) rootView.findViewById(R.id.reload);
        
        tvReload.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Reload deletes the cached file, so setImage downloads the picture again when
				// online. A word without a picture (img unset by setImage) has nothing to reload.
				if(img == null)
					return;
				String dir = TrungstormsixHelper.getFileDir(vocActivity)+"/images/";
				
				File newdir = new File(dir);
		        if(!newdir.exists()) 
		        	newdir.mkdirs();
				
				// The "new/" part is dropped only for the local name. For example, "new/cat.jpg"
				// is cached as images/cat.jpg.
				String remFilename = ls.getImage().replace("new/", "");
				String imgPath = TrungstormsixHelper.getFileDir(vocActivity)+"/images/"+remFilename;
				
				img  = new File(imgPath);
				
				if(img.exists())
					img.delete();
		        
				setImage();
			}
		});
        
        // tapping the meaning flips the card
        rootView.findViewById( R.id.meaningRotate).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				flashCard();				
			}
		});
        // flip card between meaning and image			
        drawImage.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				flashCard();			
			}
		});
			
        imgBtnRotate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				flashCard();
			}
		});        
        // translate tapped words directly
        CustomSpanWordUtils.init(tvWord, this);
        CustomSpanWordUtils.init(tvMeaning, this);
        CustomSpanWordUtils.init(tvExample, this);        
		return rootView;		
	}
	
	private void flashCard()
	{
		// While online with no cached picture, a tap retries the load instead of flipping the
		// card. A word without a picture (img unset) flips.
		if(helper.isInternetConnected() && img != null && !img.exists())
		{
			setImage();
			return;
		}
		// Raises the meaning face's minimum height to the picture's height so the two faces match
		// during the flip.
		setHeight();
		
		View visible = rootView.findViewById(R.id.meaningRotate);
		View invisible = rootView.findViewById(R.id.imgWrapper);
		// After this, visible is the face to bring in and invisible is the face to turn away.
		if (visible.getVisibility() != View.GONE)
		{
			// the meaning is showing: turn it away and bring the image in
			View tmp = invisible;
			invisible = visible;
			visible = tmp;
		}
		// Both faces are shown while turning. The outgoing one is set to GONE when its 90° turn
		// ends.
		visible.setVisibility(View.VISIBLE);
		invisible.setVisibility(View.VISIBLE);
	
		final View hidden = invisible;
		// Out: 0° to 90°, in: 90° to 0°, each 300 ms, started together.
		ObjectAnimator oa1 = ObjectAnimator.ofFloat(invisible, "rotationY", 0.0f, 90f);
		oa1.setDuration(300);
		oa1.setInterpolator(new AccelerateDecelerateInterpolator());
		oa1.addListener(new Animator.AnimatorListener(){
			@Override
			public void onAnimationCancel(Animator animation) {
			}
			@Override
			public void onAnimationEnd(Animator animation) {
				hidden.setVisibility(View.GONE);				
			}
			@Override
			public void onAnimationRepeat(Animator animation) {
			}
			@Override
			public void onAnimationStart(Animator animation) {
			}
	    });
		
	    oa1.start();
		ObjectAnimator oa2 = ObjectAnimator.ofFloat(visible, "rotationY", 90f, 0f);
		oa2.setDuration(300);
		oa2.setInterpolator(new AccelerateDecelerateInterpolator());		  
		oa2.start();
	}
	private void _initView()
	{
		tvWord.setText(ls.getVoc());
		
		// Meaning and examples must not be null. When empty, the text and its title are hidden.
		if(!ls.getMean().isEmpty())
		{
			tvMeaning.setText(Html.fromHtml(ls.getMean()));
		}
		else
		{
			tvMeaning.setVisibility(View.GONE);
			tvMeaningTitle.setVisibility(View.GONE);
		}
		
		String typeAndPron = "";
		// For example, pronunciation "/kæt/" and type "n" give
		// "<big><b>/kæt/</b></big><small>(n)</small> ". An empty but non-null pronunciation still
		// makes the view visible.
		if(ls.getPronunciation()!=null)
			typeAndPron = "<big><b>"+ls.getPronunciation()+"</b></big>";
		if(ls.getType()!=null && !ls.getType().trim().equals(""))
			typeAndPron+="<small>("+ls.getType()+")</small> ";
		
		if(!typeAndPron.isEmpty())
		{
			tvTypeAndPron.setVisibility(View.VISIBLE);
			tvTypeAndPron.setText(Html.fromHtml(typeAndPron));
		}
		else
		{
			tvTypeAndPron.setVisibility(View.GONE);
		}
		
		if(!ls.getExamples().isEmpty())
		{
			tvExample.setText(Html.fromHtml(ls.getExamples()));
		}
		else
		{
			tvExample.setVisibility(View.GONE);
			tvExampleTitle.setVisibility(View.GONE);
		}
	}
	
	private void _playAudio()
	{
		// With no audio name, the play button is hidden.
		if(ls.getAudio() != null) 
		{
			imgPlay.setOnClickListener(new View.OnClickListener() 
			{			
				@Override
				public void onClick(View v) 
				{
					if(!helper.isInternetConnected())
						{
							Toast.makeText(getActivity(), "Please connect to internet to listen!", Toast.LENGTH_LONG).show();
							return;
						}
					
						((ImageView) v).setImageResource(R.drawable.ic_audio_on);
						
						// The first tap creates the player and streams the file. Later taps
						// restart it only after playback has finished. While it is playing, a tap
						// only sets the icon.
						if(!isPlay)
						{
							mediaPlayer = new MediaPlayer();
							isPlay = true;
							playMp3("http://api.vocabulary-app.example/audio/picvoc/"+ls.getAudio());
							isPlaying= true;
						}
						else if(helper.isInternetConnected() && !isPlaying )
						{
							mediaPlayer.start();
							isPlaying = true;
						}
						
					}
			});			
		}
		else
		{
			imgPlay.setVisibility(View.GONE);
		}
	}
		
	/**
	 * The argument is used as the player's data source.
	 */
	public void playMp3(String mp3SoundByteArray) {
		try {
		    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                	try
                	{
                		imgPlay.setImageResource(R.drawable.ic_audio_off);
                		isPlaying = false;
                	}
                	catch (Exception e) {
					}
                }
            });
		    
		    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		    mediaPlayer.setDataSource(mp3SoundByteArray);
		    mediaPlayer.prepareAsync();
		    mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				
				@Override
				public void onPrepared(MediaPlayer mp) {
					 mediaPlayer.start();
				}
			});
		    // Returning false makes MediaPlayer call the completion listener next, which resets
		    // the icon and isPlaying.
		    mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what,int extra) {    
                	mediaPlayer.release();
                	// The next tap streams again on a new player.
                	isPlay = false;
                    Log.e("play media", " play media error");
                    return false;
                }
             });
		}
		catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void setImage()
	{
		// A null name, a name shorter than 2 characters, or the literal "null" means no picture.
		// img is not reassigned in that case.
		if(ls.getImage()==null || ls.getImage().length()<2 || ls.getImage().equals("null"))
			return;
		
		String dir = TrungstormsixHelper.getFileDir(vocActivity)+"/images/";
		
		File newdir = new File(dir);
        if(!newdir.exists()) 
        	newdir.mkdirs();
		
		String localName = ls.getImage().replace("new/", "");
		String imgPath = TrungstormsixHelper.getFileDir(vocActivity)+"/images/"+localName;
		
		img  = new File(imgPath);				
		// The sync icon replaces any earlier picture until the load resolves.
		drawImage.setImageResource(R.drawable.ic_sync);
		
		try
		{
            // The cached file is used first. The network is used only when the file is missing.
            if(img.exists())
            {
            	Picasso.with(getContext())
            	  .load(img) //Load with file parameter
            	  .placeholder(R.drawable.ic_sync)
            	  .error(R.drawable.ic_no_image)
            	  .into(drawImage);
            	return;
            }
		
			if(!vocActivity.helper.isInternetConnected())
        	{
				drawImage.setImageResource(R.drawable.ic_no_wifi);
				return;
			}
            
			Ion.with(vocActivity)
			.load("http://api.vocabulary-app.example/image/picvoc/"+ls.getImage())
			.withBitmap()
			.placeholder(R.drawable.ic_sync)
			.error(R.drawable.ic_no_image)
			.animateLoad(R.anim.spin)
			.animateIn(R.anim.push_right_in)
			.intoImageView(drawImage)
			.setCallback(new FutureCallback<ImageView>() {			    
			    // This runs on failure too. The second request fetches the same URL again just to
			    // write the disk cache. A failed write deletes its part file, so it only means
			    // another download later.
			    @Override
			    public void onCompleted(Exception e, ImageView result) {			    	
			    	// cache the downloaded image on disk
			    	String dir = TrungstormsixHelper.getFileDir(vocActivity)+"/images/";
			    	String localName = ls.getImage().replace("new/", "");
			    	String imgName = dir+localName;
			    	File dst = new File(imgName);
			    	Ion.with(vocActivity).
			    	load("http://api.vocabulary-app.example/image/picvoc/"+ls.getImage())
			    	.write(dst)
			    	.setCallback(new FutureCallback<File>() {
			    	    @Override
			    	    public void onCompleted(Exception e, File file) {			    	    	
			    	    	// a broken download leaves no part file behind
			    	    	if(e!=null)
			    	    		dst.delete();
			    	    }
			    	});
			   }
			});
		}
		catch (Exception e) {
		}
	}
	private void setHeight()
	{
		// Only ever raises the minimum height, never lowers it.
		if(drawImage.getHeight() > rootView.findViewById(R.id.meaningRotate).getHeight())
		{
			((LinearLayout) rootView.findViewById(R.id.meaningRotate)).setMinimumHeight(drawImage.getHeight());
        }
	}
	@Override
	public void onResume() {
		super.onResume();
	}
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Records the pager's current item at attach time.
		currentPos = ((PicVocVocActivity) getActivity()).getPosition();
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		try
		{
			// Null when audio was never played.
			if(mediaPlayer!=null)
				mediaPlayer.release();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (Exception e) {
		}
	}
	@Override
	public void translateWord(String word) {	
		dicDialog = new DictionaryDialogGlobe(getActivity());
		dicDialog.translate(word);
	}	
}
