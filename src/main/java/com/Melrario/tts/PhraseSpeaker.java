/*
 * Plays a phrase aloud, preferring its first audio resource through a MediaPlayer and falling back
 * to TextToSpeech for the cleaned translated text, and reports the outcome as a SpeakResult. The
 * file path reuses one lazily created player that the completion listener releases and clears, so
 * the next playback builds a fresh one. The TTS path needs the phrase's language name to be a key
 * of the static table and its code to match an available Locale.
 */
package com.Melrario.tts;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.util.Log;

import com.Melrario.dao.PhraseItem;
import com.Melrario.dao.Resource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PhraseSpeaker {
	private MediaPlayer mediaPlayer;
	/**
	 * Keys are lowercase language names, matched after speak lowercases the phrase language;
	 * values use the "language" or "language_COUNTRY" form that selectLocale rebuilds from each
	 * Locale.
	 */
	private static final Map<String,String> localeMappings = new HashMap<String, String>();
	static {
		localeMappings.put("английский", "en");
	 	localeMappings.put("русский", "ru_RU");
		localeMappings.put("немецкий", "de");
		localeMappings.put("французский", "fr");
		localeMappings.put("итальянский", "it");
		localeMappings.put("испанский", "es");
		localeMappings.put("чешский", "cs");
		localeMappings.put("польский", "pl");
		localeMappings.put("эстонский", "et");
		localeMappings.put("шведский", "sv");
		localeMappings.put("норвежский", "no");
		localeMappings.put("финский", "fi");
		localeMappings.put("португальский", "pt");
		localeMappings.put("греческий", "el");
		localeMappings.put("нидерландский", "nl");
		localeMappings.put("датский", "da");
		localeMappings.put("турецкий", "tr");
	}
		
	/**
	 * Releasing the finished player and nulling the field makes getPlayer allocate a new one next
	 * time and keeps stopIfNeeded from touching a released player.
	 */
	private OnCompletionListener mOnCompletionListener = new OnCompletionListener(){
		@Override
		public void onCompletion(MediaPlayer mp) {
			mp.release();
			mediaPlayer = null;
		}
	};

	/**
	 * Sent with every utterance so synthesized speech plays on the music audio stream.
	 */
	private HashMap<String,String> speakParams = new HashMap<String,String>();
	{
		speakParams.put("streamType", String.valueOf(AudioManager.STREAM_MUSIC));
	}

	public PhraseSpeaker(){}

	private MediaPlayer getPlayer(){
		if(mediaPlayer == null)
			mediaPlayer = new MediaPlayer();
		return mediaPlayer;
	}
	
	/**
	 * Only halts active playback; the player stays allocated until the next speak resets it.
	 */
	public void stopIfNeeded(){
		if(mediaPlayer != null) {
			if(mediaPlayer.isPlaying())
				mediaPlayer.stop();
		}
	}
	
	/**
	 * Returns the first available locale whose rebuilt code equals the mapped value: "ru_RU"
	 * matches language ru with country RU, while "en" matches only a locale with no country, since
	 * "en_US" differs. Null for an unmapped name or no match.
	 */
	private Locale selectLocale(String lang){
		if(localeMappings.containsKey(lang)){
			String code = localeMappings.get(lang);
			for(Locale locale : Locale.getAvailableLocales()){
				String country = locale.getCountry();
				String repr = locale.getLanguage() + (TextUtils.isEmpty(country) ? "" : "_" + country);
				if(code.equals(repr))
					return locale;
			}
			return null;
		}
		return null;
	}

	/**
	 * The first failing check sets the result, in this order: audio resource, engine present,
	 * locale found, non-empty text, language data, then the speak call.
	 */
	public SpeakResult speak(PhraseItem phraseItem, TextToSpeech tts){

		SpeakResult speakResult = SpeakResult.ERROR;
		if(mediaPlayer != null)
			mediaPlayer.reset();

		List<Resource> audioResources = phraseItem.getResources(Resource.ResourceType.Audio);
		if(!audioResources.isEmpty()){
			speakResult = speak(audioResources.get(0));
		}else {
			if(tts == null){
				speakResult = SpeakResult.NO_ENGINE;
			}else {
				String translateLang = phraseItem.getTranslateLang().toLowerCase();
				Locale locale = selectLocale(translateLang);

				if (locale == null) {
					String errmsg = String.format("There is no locale mapping for language \"%s\" set", translateLang);
					Log.w("PersonalGuide", errmsg);
					speakResult = SpeakResult.NO_LOCALE;
				}else if(phraseItem.getTranslatePhraseClean().length() == 0){
					Log.w("PersonalGuide",
							String.format("%s \"%s\" doesn't specify translate phrase: no speech will be synthesized",
									PhraseSpeaker.class.getSimpleName(),
									phraseItem));
					speakResult = SpeakResult.NO_SPEECH;
				}else{

					int ttsCode = tts.isLanguageAvailable(locale);

					// Other codes, such as the available-variant results, fall through to
					// synthesis.
					if(ttsCode == TextToSpeech.LANG_MISSING_DATA){
						speakResult = SpeakResult.LANG_MISSING_DATA;
					}else if(ttsCode == TextToSpeech.LANG_NOT_SUPPORTED){
						speakResult = SpeakResult.NOT_AVAILABLE_LANG;
					}else if(!speak(tts, phraseItem.getTranslatePhraseClean(), locale)){
						Log.w("PersonalGuide",
								String.format("TTS Engine can't synthesize the given phrase \"%s\" for the phrase item \"%s\"",
										phraseItem.getTranslatePhraseClean(),
										phraseItem));
						speakResult = SpeakResult.ERROR;
					}else speakResult = SpeakResult.OK;
				}
			}
		}

		return speakResult;
	}

	/**
	 * Resets the shared player before a new data source, since setDataSource needs an idle player;
	 * prepare is synchronous, and a missing file or any I/O or state error gives RESOURCE_ERROR.
	 */
	private SpeakResult speak(Resource resource){
			MediaPlayer mediaPlayer = getPlayer();
			mediaPlayer.reset();
			SpeakResult sp = SpeakResult.OK;
			File file = resource.getResourceFile();
			if(file == null) return SpeakResult.RESOURCE_ERROR;
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(file);
				mediaPlayer.setDataSource(fis.getFD());
				mediaPlayer.prepare();
				mediaPlayer.start();
				mediaPlayer.setOnCompletionListener(mOnCompletionListener);
			} catch (IllegalStateException e) {
				sp = SpeakResult.RESOURCE_ERROR;
				e.printStackTrace();
			} catch (IOException e) {
				sp = SpeakResult.RESOURCE_ERROR;
				e.printStackTrace();
			}finally {
				if(fis != null){
					try {
						fis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			
			 return sp;
	}
	
	
	/**
	 * QUEUE_FLUSH drops speech still queued, so a new phrase interrupts the last; only SUCCESS
	 * counts as true.
	 */
	private boolean speak(TextToSpeech tts, String text, Locale locale){
			tts.setLanguage(locale);
			int code =  tts.speak(text,
					TextToSpeech.QUEUE_FLUSH, 
					speakParams);
			return code == TextToSpeech.SUCCESS;
	}
	
	public enum SpeakResult {OK, RESOURCE_ERROR, ERROR, NO_SPEECH, NO_LOCALE, LANG_MISSING_DATA, NOT_AVAILABLE_LANG, NO_ENGINE};
}
