/*
 * Hosts the QCAR/Unity player and adds two microphone features driven by public methods that
 * ignore their string argument and report back through UnitySendMessage to a "GameManager" object.
 * The loudness meter shares the recorder field: startDBMeter opens it, getAmplitude polls the peak
 * level, and stopDBMeter releases it. Speech recognition runs one session at a time: startASR
 * builds the recognition intent and gets a recognizer, the listener callbacks forward progress,
 * errors and the first result, and a finished result destroys the recognizer so the next session
 * builds a fresh one. All recorder work and each session start are posted to the UI thread.
 */
package com.renlatro.androidpluginpart2;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.qualcomm.QCARUnityPlayer.QCARPlayerNativeActivity;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.util.List;

public class AndroidPluginPart2Activity extends QCARPlayerNativeActivity implements RecognitionListener {

	/**
	 * Holds the text of the last mapped error; "running" is never sent, because onError overwrites
	 * it before sending.
	 */
	private String errorMessage = "running";
	private Intent listenIntent;
	/**
	 * Preferred recognition service package; initializeProvider accepts it only when its
	 * versionCode is at least PROVIDER_MIN_VERSION.
	 */
	private final String PROVIDER_PACKAGE_NAME = "com.google.android.googlequicksearchbox";
	private final int PROVIDER_MIN_VERSION = 300207030;
	/**
	 * Set only when a matching provider is found and never cleared, so later recognizers keep
	 * using it; while null, the default recognizer is created.
	 */
	private ComponentName recognitionProvider;
	/**
	 * Created lazily by getRecognizer and destroyed in processResults and onDestroy.
	 */
	private SpeechRecognizer recognizer = null;
	/**
	 * Non-null only while the meter is running.
	 */
	private MediaRecorder recorder = null;
	
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        if (recognizer != null) {
            recognizer.destroy();
        }
        super.onDestroy();
    }
    
    /*
     * runOnUiThread() ensures code runs on the UI thread
     */

    public void startDBMeter(String _Placeholder){
    	// Posting to the UI thread makes start, poll and stop calls run on one thread, so they do
    	// not race on the recorder field.
    	runOnUiThread(new Runnable(){
			public void run() {
    	
				// A second start while the meter is already running does nothing.
				if (recorder == null) {
					try {
						recorder = new MediaRecorder();
						// MediaRecorder needs these steps in this order (source, format, encoder,
						// output file, prepare, start) or it throws IllegalStateException.
						recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		            	recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		            	recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		            	// Only the amplitude is wanted, so the recorded audio is discarded.
		            	recorder.setOutputFile("/dev/null");
		            	recorder.prepare();
		            	recorder.start();
					}catch (RuntimeException | IOException e) { 
						// Release and clear the recorder so that a later start can try again.
						recorder.release();
						recorder = null;
					}
				}
			}
    	});
    }
    
    public void getAmplitude(String _Placeholder){
    	runOnUiThread(new Runnable(){
			public void run() {
				if(recorder!=null){
					
					// getMaxAmplitude returns the peak since its previous call, so each poll
					// reports the loudest sample since the last poll; a peak of 1234 is sent as
					// "1234.0".
					double amp = recorder.getMaxAmplitude();
					UnityPlayer.UnitySendMessage("GameManager", "storeAmplitude", ""+amp);
				}
			}
    	});
    }
    
    public void stopDBMeter(String _Placeholder){
    	runOnUiThread(new Runnable(){
			public void run() {
				if(recorder != null){
		        	try {
		                // stop throws if no audio was captured, for example right after start; the
		                // exception is ignored so the release below still runs.
		                recorder.stop();
		            } catch(RuntimeException e) {
		                
		            }
		        	recorder.release();
		        	recorder = null;
		        }
			}
    	});
    }

    //Genutzt von Unity
    public void startASR(String _Placeholder){
    	runOnUiThread(new Runnable(){
			public void run() {
    	
				// When no activity handles speech recognition, nothing is sent back at all.
				if (isSpeechAvailable(AndroidPluginPart2Activity.this)) {
					/*
					 * Generate the service intent to start for the voice
					 * recognizer
					 */
					listenIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
					listenIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE,
					AndroidPluginPart2Activity.this.getClass().getPackage().getName());
					// Five candidates are requested, but processResults uses only the first.
					listenIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS,5);
					listenIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE,"en-US");
					listenIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
					// Reuses the previous recognizer if it has not been destroyed yet.
					recognizer = getRecognizer(AndroidPluginPart2Activity.this);
					
					/* Allow the speech recognizer to start
					 * NOTE: that startListening() can only be called one
					 * at a time. Once it is started a call to
					 * stopListening() must be made before calling again
					*/
					recognizer.startListening(listenIntent);
				}
			}
	    });
    }

    private SpeechRecognizer getRecognizer(Context context) {
		// The provider lookup runs again each time a new recognizer is built.
		if (recognizer == null) {
			this.initializeProvider(context);
			if (recognitionProvider != null) {
				recognizer = SpeechRecognizer.createSpeechRecognizer(context, recognitionProvider);
			} else {
				recognizer = SpeechRecognizer.createSpeechRecognizer(context);
			}
			// The cast works because both callers pass this activity, which implements
			// RecognitionListener.
			recognizer.setRecognitionListener((RecognitionListener) context);
		}
		return recognizer;
	}
    //Hier koennte das Ergebnis bearbeitet werden, momentan wird nur der erste Treffer genommen
    private void processResults(Bundle results) {		
		
		List<String> matches;
		String concatenatedResultsString = "";
		// A null bundle or a missing key sends "no results" instead of a match.
		if (results != null && results.containsKey(SpeechRecognizer.RESULTS_RECOGNITION)) {
			matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
			concatenatedResultsString = matches.get(0);
		} else {
			concatenatedResultsString = "no results";
		}
		// Destroying and clearing the recognizer makes the next startASR create a new one.
		this.getRecognizer(this).destroy();
		recognizer = null;
		
		//Unity lesen:
		UnityPlayer.UnitySendMessage("GameManager", "onResultsReceived", concatenatedResultsString);
    }
    
    private boolean isSpeechAvailable(Context context) {
		PackageManager pm = context.getPackageManager();			
		List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH),0);
		if (activities.size() == 0) {
			return false;
		} else {
			return true;
		}
	}
    
    private boolean initializeProvider(Context context) {
		// Returns early and leaves recognitionProvider as it was.
		if (!SpeechRecognizer.isRecognitionAvailable(context)) {
			// No recognition available, no point working out which provider
			// to use!
			return false;
		}
		PackageManager pm = context.getPackageManager();
		Intent recognizerIntent = new Intent(RecognitionService.SERVICE_INTERFACE);
		List<ResolveInfo> services = pm.queryIntentServices(recognizerIntent, PackageManager.GET_SERVICES);
		// The first service from the preferred package with a high enough version wins; a
		// versionCode of 300207029 is rejected, while 300207030 is accepted.
		for (ResolveInfo si : services) {
			ServiceInfo minfo = si.serviceInfo;
			if (minfo.packageName.equals(PROVIDER_PACKAGE_NAME)) {
				PackageInfo pinfo;
				try {
					pinfo = pm.getPackageInfo(minfo.packageName, 0);
				} catch (NameNotFoundException nnfe) {
					// Skips a package that cannot be found, for example one removed after the
					// service query.
					continue;
				}
				if (pinfo.versionCode >= PROVIDER_MIN_VERSION) {
					recognitionProvider = new ComponentName(minfo.packageName, minfo.name);
					return true;
				}
			}
		}
		return false;
	}
    
    @Override
	public void onBeginningOfSpeech() {
    	UnityPlayer.UnitySendMessage("GameManager", "onBeginningOfSpeech", "Beginning of Speech");
	}

	@Override
	public void onBufferReceived(byte[] buffer) {
		// Not required
	}

	@Override
	public void onEndOfSpeech() {		
		UnityPlayer.UnitySendMessage("GameManager", "onEndOfSpeech", "End of Speech");
	}

	//also hier ein Fehler-Behandlungs-Tool
	   @Override
	   public void onError(int error) {
					
			// Maps the SpeechRecognizer error code to readable text; any code not listed falls
			// through to the default message.
			switch (error) {
			case SpeechRecognizer.ERROR_AUDIO: 
				errorMessage = "Audio recording error";
				break;
			case SpeechRecognizer.ERROR_CLIENT:
				errorMessage = "Client side error";
				break;
			case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
				errorMessage = "Insufficient permissions";
				break;
			case SpeechRecognizer.ERROR_NETWORK: 
				errorMessage = "Network error";
				break;
			case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
				errorMessage = "Network timeout";
				break;
			case SpeechRecognizer.ERROR_NO_MATCH:
				errorMessage = "No match";
				break;
			case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
				errorMessage = "RecognitionService busy";
				break;
			case SpeechRecognizer.ERROR_SERVER:
				errorMessage = "error from server";
				break;
			case SpeechRecognizer.ERROR_SPEECH_TIMEOUT: 
				errorMessage = "No speech input";
				break;
			default: errorMessage ="Didn't understand, please try again.";
			break;
			}	
			
			// The recognizer is not destroyed on error, so the next startASR reuses it.
			UnityPlayer.UnitySendMessage("GameManager", "onErrorReceived", errorMessage);
	}

	@Override
	public void onEvent(int eventType, Bundle params) {
		// Not required
	}

	@Override
	public void onPartialResults(Bundle partialResults) {
		// Not required
	}

	@Override
	public void onResults(Bundle results) {
		
		this.processResults(results);
	}

	@Override
	public void onReadyForSpeech(Bundle params) {		
		UnityPlayer.UnitySendMessage("GameManager", "onReadyForSpeech", "Ready For Speech");
	}

	@Override
	public void onRmsChanged(float rmsdB) {
		// Not required
	}
	
	
	
}
