package com.belvomex.keyboard.ime;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.inputmethodservice.InputMethodService;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.UserDictionary;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.MetaKeyKeyListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;
import android.view.textservice.SentenceSuggestionsInfo;
import android.view.textservice.SpellCheckerSession;
import android.view.textservice.SuggestionsInfo;
import android.view.textservice.TextServicesManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.belvomex.capture.AppKey;
import com.belvomex.capture.CaptureError;
import com.belvomex.capture.Property;
import com.belvomex.capture.android.Capture;
import com.belvomex.capture.android.CaptureServiceCtl;
import com.belvomex.capture.client.CaptureClient;
import com.belvomex.capture.client.ConnectionCallback;
import com.belvomex.capture.client.ConnectionState;
import com.belvomex.capture.client.DataEvent;
import com.belvomex.capture.client.DeviceAvailabilityEvent;
import com.belvomex.capture.client.DeviceClient;
import com.belvomex.capture.client.callbacks.PropertyCallback;
import com.belvomex.keyboard.R;
import com.belvomex.keyboard.dictionaries.DictionaryTable;
import com.belvomex.keyboard.dictionaries.UserPersonalDictionaryHelper;
import com.belvomex.keyboard.model.DeviceEvent;
import com.belvomex.keyboard.model.ScannerEvent;
import com.belvomex.keyboard.utils.AlertUtils;
import com.belvomex.keyboard.utils.AppConstants;
import com.belvomex.keyboard.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Keyboard is driven by LatinKeyboard layouts which contain text and symbols with
 * three modes: normal, shifted, and caps lock(when pressed shift twice). The
 * layouts are defined in xml.
 */
public class SoftKeyboard extends InputMethodService implements KeyboardView.OnKeyboardActionListener,
        SpellCheckerSession.SpellCheckerSessionListener, SoundPreferencesChangedReceiver.SoundPreferencesChangedListener,
        CaptureClient.Listener, ConnectionCallback, DeviceClient.BatteryLevelListener {

    /**
     * Per-language email layouts, built in onInitializeInterface. setSelectedLanguageKeyboard
     * copies the one matching the saved locale into mEmailKeyboard, and the layout identity checks
     * in the shift handling compare against that alias, not against these fields.
     */
    private LatinKeyboard mEmailEnglishKeyboard,mEmailFrenchKeyboard,mEmailGermanKeyboard,mEmailSpanishKeyboard;
    /**
     * Per-language letter layouts; the English one is mQwertyKeyboardEnglish below.
     * setSelectedLanguageKeyboard, or the phone case of onStartInput, copies one of them into
     * mQwertyKeyboard.
     */
    private LatinKeyboard mQwertyKeyboardFrench,mQwertyKeyboardGerman,mQwertyKeyboardSpanish;
    /**
     * Package-visible static flags. AUTO_COMPLETE_CONTROLLER must be true for onUpdateSelection to
     * replace a finished word; it is set back to true on every onStartInput and after each
     * replacement attempt.
     */
    static boolean AUTO_COMPLETE_CONTROLLER = true;
    /**
     * True only between a web-suffix key and the next onKey. While it is set, onUpdateSelection
     * treats a cursor jump of 4 (the length of ".com" and the other suffixes) as the normal step
     * instead of 1.
     */
    static boolean WEB_KEY_PRESS_CONTROLLER = false;
    /**
     * Set true by onCreate and onStartInputView and false by every hardware key release in
     * onKeyUp; setDefaultSuggestion shows the punctuation row only while it is true.
     */
    static boolean IS_KEYBOARD_AVAILABLE = true;
    static final boolean PROCESS_HARD_KEYS = true;

    /**
     * Set from Capture device availability events and read by the scan button, openDevice,
     * closeClient and setScannerView. It stays null until a device arrives, opens or is owned.
     */
    private DeviceClient mDeviceClient;
    /**
     * Built once by startService and reused afterwards; connectScanner calls startService first,
     * so its later uses see a non-null client.
     */
    private CaptureClient mClient;
    /**
     * Last level stored by onBatteryLevelChanged, already reduced to a plain number when a packed
     * value came in; setScannerView hands it to the scan button.
     */
    private int batteryLevel;
    /**
     * The three buttons come from the candidate layout and stay null until onCreateCandidatesView
     * runs. setScannerView only touches them after checking mCandidateView, which is created in
     * that same method.
     */
    private ImageView scanButton;
    private ImageView bluetoothButton;
    private ImageView errorButton;
    /**
     * Latest state from onConnectionStateChanged. Null means no callback has arrived yet, and the
     * error button treats that like a lost connection.
     */
    private ConnectionState mConnectionState;
    /**
     * Word found just before the cursor by the last onUpdateSelection scan; it is empty when the
     * cursor follows a separator.
     */
    private String lastWord;

    /**
     * The values -5, -2 and -1 match Keyboard.KEYCODE_DELETE, KEYCODE_MODE_CHANGE and
     * KEYCODE_SHIFT, so onKey and onPress see the same codes under either name. The other codes
     * only have meaning inside onKey.
     */
    final static int KEYCODE_LANGUAGE_SWITCH = -101;
    private static final int KEYCODE_DELETE = -5;
    final static int KEYCODE_MODE_CHANGE = -2;
    private final static int KEYCODE_CAPS = -1;
    final static int KEYCODE_QWERTY_KEYPAD = -299;
    final static int KEYCODE_NUMBER_KEYPAD = -199;
    /**
     * Each web code commits a four-character suffix in onKey, which is why onUpdateSelection
     * accepts a cursor step of 4 after one of them.
     */
    static final int KEYCODE_WEB_ORG = -100903;
    static final int KEYCODE_WEB_COM = -100904;
    static final int KEYCODE_WEB_NET = -100905;
    static final int KEYCODE_WEB_EDU = -100902;
    static final int KEYCODE_WEB_GOV = -100901;

    private LatinKeyboardView mInputView;
    private InputMethodManager mInputMethodManager;

    private LatinKeyboard mNumericKeyboard;
    private LatinKeyboard mSymbolsKeyboard;
    private LatinKeyboard mWebKeyboard;
    private LatinKeyboard mSymbolsShiftedKeyboard;
    private LatinKeyboard mQwertyKeyboard;
    private LatinKeyboard mQwertyKeyboardEnglish;
    private LatinKeyboard mEmailKeyboard;
    /**
     * Layout chosen for the current field by onStartInput. onStartInputView puts it on screen, and
     * its setImeOptions result decides what Enter does.
     */
    private LatinKeyboard mCurKeyboard;

    /**
     * Each character of the word_separators string resource counts as a separator; isWordSeparator
     * casts the key code to a char and looks it up in this string.
     */
    private String mWordSeparators;
    /**
     * Time of the previous shift press in checkToggleCapsLock. It is zeroed after a toggle, so a
     * third rapid press starts a new pair instead of toggling again.
     */
    private long mLastShiftTime;
    /**
     * Meta state built from hardware key releases in onKeyUp while prediction is on. onStartInput
     * clears it for a new field but keeps it on a restart.
     */
    private long mMetaState;

    private LatinKeyboard mDialPadKeyboard;

    private boolean mCapsLock;
    private int mLastDisplayWidth;

    /**
     * True only when the field asks for its own completions (TYPE_TEXT_FLAG_AUTO_COMPLETE) and the
     * keyboard is fullscreen. In that case onDisplayCompletions fills mCompletions and a pick goes
     * through commitCompletion.
     */
    private boolean mCompletionOn;
    /**
     * Last non-null list passed to setSuggestions. pickSuggestionManually and the auto-replace in
     * onUpdateSelection index into it; when the list came from showSuggestedWords, index 1 is the
     * first entry after the typed word.
     */
    private List<String> mSuggestions;
    private CompletionInfo[] mCompletions;

    private SpellCheckerSession mScs;
    /**
     * mComposing holds text waiting for commitTyped. trimmedBeforeCursorString holds the
     * already-typed word that onUpdateSelection marked as composing in the editor.
     * pickSuggestionManually uses whichever of the two is non-empty.
     */
    private final StringBuilder mComposing = new StringBuilder();
    private final StringBuilder trimmedBeforeCursorString = new StringBuilder();
    /**
     * Decides whether setSuggestions shows the candidate strip. onStartInput turns it off for
     * numbers, dates, phones, passwords, URIs and most email fields; for other fields it reads the
     * predictive preference.
     */
    private boolean mPrediction;
    private CandidateView mCandidateView;
    private final SoundPreferencesChangedReceiver mSoundPreferencesChangedReceiver = new SoundPreferencesChangedReceiver(this);
    private AudioManager mAudioManager;
    private EditorInfo editor;
    /**
     * lastModified and now time shift presses for manageShiftKey's 250 ms window. keyPressTime
     * times every key, so onKey can compute autoCorrectElapseTime.
     */
    private long lastModified, now, keyPressTime;

    /**
     * Caps latch for manageShiftKey: -1 before any shift, 2 while latched by two quick presses,
     * and 0 after the latch is released. At 2, onRelease keeps the letters shifted and
     * manageShiftSuggestions upper-cases the strip.
     */
    private int flagCaps = -1;
    private String textBeforeCursor;

    /**
     * Layout to return to from symbols or numbers: 0 for letters, 1 for email, 2 for web.
     * onStartInput sets it (resetting it to 0 first) and changeToSourceKeyboardView reads it.
     */
    private int fromChangeToNumericKeyboard = 0;
    /**
     * Counts quick shift presses in manageShiftKey; reaching 2 while not latched clears the latch.
     */
    private int shiftKeyPressCount = 0;
    static int HINT_LABEL_SPECIFICATION;
    private boolean enterClosesKeyboard = false;
    /**
     * Milliseconds between the two most recent onKey calls. onUpdateSelection only auto-replaces a
     * word when this exceeds 100, so a separator typed within 100 ms of the previous key leaves
     * the word as typed.
     */
    private long autoCorrectElapseTime = 0;
    private String secondLastWord;
    /**
     * Code of the last onKey. onUpdateSelection runs after the editor has applied that key, and it
     * checks for 32 (space) or 10 (newline) before replacing the previous word.
     */
    private int pressedKeyCode = 0;
    private DictionaryTable dictionaryTable;
    /**
     * Set by the delete key and cleared by space, any separator, a manual pick or a new input
     * view. While it is set, typed characters do not mark the strip as highlighted.
     */
    private boolean isBackPressed;
    /**
     * Passed to CandidateView with each list. Character keys set it; backspace and the
     * default-suggestion paths clear it.
     */
    private boolean isHighlighted;

    /**
     * defaultSuggestions is the fixed punctuation row shown between words. suggestionsList is the
     * working list rebuilt by showSuggestedWords: the typed text goes in first, and database
     * matches follow through addSuggestionWord, which skips duplicates.
     */
    private ArrayList<String> defaultSuggestions;
    private ArrayList<String> suggestionsList = new ArrayList<>();

    /**
     * Redraws the scanner buttons whenever Bluetooth turns fully on or off. Intermediate states
     * are ignored, and nothing happens before a layout has been chosen.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        if (mCurKeyboard != null){
                            setScannerView();
                        }
                        break;
                    case BluetoothAdapter.STATE_ON:
                        if (mCurKeyboard != null){
                            setScannerView();
                        }
                        break;
                }
            }
        }
    };

    /**
     * Second half of every device or connection change. The Capture callbacks broadcast
     * DEVICE_STATUS_CHANGE to this package, and this receiver redraws the buttons, but only once a
     * device client is known.
     */
    private final BroadcastReceiver mReceiverDeviceStatus = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(AppConstants.DEVICE_STATUS_CHANGE)) {
                if (mDeviceClient != null){
                    setScannerView();
                }
            }
        }
    };

    /**
     * Receives the broadcasts that runSendScannedDataTimer and runSendScannedKeyCodeTimer send
     * from their timer threads. The receiver runs on the main thread, so text is committed and
     * Enter is sent from there, in the order the timers fire.
     */
    private final BroadcastReceiver mReceiverScannedData = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(AppConstants.DEVICE_SCANNED_DATA)) {
                onText(intent.getStringExtra("data"));
            } else if(action.equals(AppConstants.DEVICE_SCANNED_KEYCODE)) {
                // A keycode broadcast without the extra falls back to Enter.
                int keyCode = intent.getIntExtra("data",KeyEvent.KEYCODE_ENTER);
                keyDownUp(keyCode);
            }
        }
    };

    /**
     * Registers for EventBus scanner commands, starts the Capture service, and sets up the system
     * services and receivers; onDestroy undoes the receiver and EventBus registrations.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        EventBus.getDefault().register(this);
        CaptureServiceCtl.start(getApplicationContext());
        mInputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        mWordSeparators = getResources().getString(R.string.word_separators);
        final TextServicesManager tsm = (TextServicesManager) getSystemService(
                Context.TEXT_SERVICES_MANAGER_SERVICE);
        // Spell-checker results come back through onGetSuggestions and onGetSentenceSuggestions,
        // and each result replaces the suggestion strip.
        mScs = tsm.newSpellCheckerSession(null, Locale.ENGLISH, this, true);
        mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        // Register broadcast receivers
        IntentFilter filterDeviceStatus = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Bluetooth state changes are system broadcasts, so this receiver is registered with the
        // plain method; the two app-internal actions go through registerAppReceiver.
        registerReceiver(mReceiver, filterDeviceStatus);

        IntentFilter filterDeviceStatusChange = new IntentFilter(AppConstants.DEVICE_STATUS_CHANGE);
        registerAppReceiver(mReceiverDeviceStatus, filterDeviceStatusChange);

        IntentFilter filter = new IntentFilter();
        filter.addAction(AppConstants.DEVICE_SCANNED_DATA);
        filter.addAction(AppConstants.DEVICE_SCANNED_KEYCODE);
        registerAppReceiver(mReceiverScannedData,filter);

        // Seeding the three timers with the creation time makes the first shift and key intervals
        // count from creation rather than from zero.
        now = System.currentTimeMillis();
        lastModified = System.currentTimeMillis();
        keyPressTime = System.currentTimeMillis();
        // Register for sound preferences change action
        if(mSoundPreferencesChangedReceiver != null)
        {
            registerReceiver(mSoundPreferencesChangedReceiver, mSoundPreferencesChangedReceiver.createFilterToRegisterOn());
        }

        // DictionaryTable backs the word matching and the dictionary-membership checks in
        // onUpdateSelection and showSuggestedWords.
        dictionaryTable = new DictionaryTable(this);

        initDefaultSuggestion();

        IS_KEYBOARD_AVAILABLE = true;
        // mPrediction starts from the predictive preference; onStartInput recomputes it for each
        // field.
        mPrediction = CommonUtils.getPreferencesBoolean(getApplicationContext(),AppConstants.PREDICTIVE);
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The not-exported flag exists from API 33. Older releases take a signature
            // permission instead, which only this app's own broadcasts hold.
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    /**
     * Six punctuation entries. Their order matters because the last branch of
     * pickSuggestionManually commits defaultSuggestions.get(index) for the tapped position.
     */
    private void initDefaultSuggestion() {
        defaultSuggestions = new ArrayList<>();
        defaultSuggestions.add(";");
        defaultSuggestions.add("?");
        defaultSuggestions.add("!");
        defaultSuggestions.add("/");
        defaultSuggestions.add(",");
        defaultSuggestions.add(":");
    }

    @Override
    public void onInitializeInterface() {
        // The first call always builds every layout because mQwertyKeyboard is still null. Later
        // calls, such as after a configuration change, rebuild only when getMaxWidth differs from
        // the last recorded width.
        if (mQwertyKeyboard != null) {
            // Rebuild the keyboards only if the available width has changed.
            int displayWidth = getMaxWidth();
            if (displayWidth == mLastDisplayWidth) return;
            mLastDisplayWidth = displayWidth;
        }
        mQwertyKeyboardEnglish = new LatinKeyboard(this, R.xml.qwerty);
        mQwertyKeyboardFrench = new LatinKeyboard(this, R.xml.fr_qwerty);
        mQwertyKeyboardGerman = new LatinKeyboard(this, R.xml.gr_qwerty);
        mQwertyKeyboardSpanish = new LatinKeyboard(this, R.xml.sp_qwerty);
        mSymbolsKeyboard = new LatinKeyboard(this, R.xml.symbols);
        mNumericKeyboard = new LatinKeyboard(this, R.xml.numeric_keyboard);
        mSymbolsShiftedKeyboard = new LatinKeyboard(this, R.xml.symbols_shift);
        mWebKeyboard = new LatinKeyboard(this, R.xml.web);
        mEmailEnglishKeyboard = new LatinKeyboard(this, R.xml.email);
        mEmailFrenchKeyboard = new LatinKeyboard(this, R.xml.fr_email);
        mEmailGermanKeyboard = new LatinKeyboard(this, R.xml.gr_email);
        mEmailSpanishKeyboard = new LatinKeyboard(this, R.xml.sp_email);
        mDialPadKeyboard = new LatinKeyboard(this, R.xml.dial_pad);
        // Re-pointing the aliases after a rebuild keeps mQwertyKeyboard and mEmailKeyboard on the
        // new objects; without it, identity checks against mInputView.getKeyboard() would fail.
        setSelectedLanguageKeyboard();
    }

    /**
     * The aliases are refreshed first because the new view initially shows mQwertyKeyboard;
     * onStartInputView later swaps in mCurKeyboard.
     */
    @Override
    public View onCreateInputView() {
        setSelectedLanguageKeyboard();
        mInputView = (LatinKeyboardView) getLayoutInflater().inflate(
                R.layout.input, null);
        mInputView.setOnKeyboardActionListener(this);
        // Preview is set from the preference when the view is built, and onPress and
        // characterInput read it again on each key, so a settings change applies at the next
        // press.
        if (CommonUtils.getPreferencesBoolean(getApplicationContext(),AppConstants.CHARACTER_PREVIEW)){
            mInputView.setPreviewEnabled(true);
        }
        else {
            mInputView.setPreviewEnabled(false);
        }
        setLatinKeyboard(mQwertyKeyboard);
        // editor is the EditorInfo from the last onStartInput. It is null before any field has
        // been focused, and then shift is left as it is.
        if (editor != null){
            updateShiftKeyState(editor);
        }
        return mInputView;
    }

    @Override
    public void onFinishInputView(boolean finishingInput) {
        super.onFinishInputView(finishingInput);
        // Hiding the keyboard closes the device and disconnects the client; onStartInputView
        // reconnects through connectScanner each time the view is shown again.
        closeClient();
    }

    /**
     * Unregisters the EventBus subscription and the four receivers from onCreate and closes the
     * spell-checker session, before the service itself is destroyed.
     */
    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
            unregisterReceiver(mSoundPreferencesChangedReceiver);
        if(mReceiver != null) {
            unregisterReceiver(mReceiver);
        }
        if(mReceiverDeviceStatus != null){
            unregisterReceiver(mReceiverDeviceStatus);
        }
        if(mReceiverScannedData != null){
            unregisterReceiver(mReceiverScannedData);
        }
        if (mScs != null) {
            mScs.close();
        }
        super.onDestroy();
    }

    /**
     * Needs mInputView, so it can only run after onCreateInputView.
     */
    private void setLatinKeyboard(LatinKeyboard nextKeyboard) {
        mInputView.setKeyboard(nextKeyboard);
    }

    /**
     * Builds the strip: the CandidateView goes inside wordsLayout next to the scan, Bluetooth and
     * error buttons, and setScannerView then decides which button shows.
     */
    @Override
    public View onCreateCandidatesView() {

        LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View parentLayout = inflater.inflate(R.layout.candidate_parent, null);

        LinearLayout mainLayout = parentLayout.findViewById(R.id.wordsLayout);

        scanButton = parentLayout.findViewById(R.id.scanButton);

        bluetoothButton = parentLayout.findViewById(R.id.bluetoothButton);

        errorButton = parentLayout.findViewById(R.id.errorButton);

        mCandidateView = new CandidateView(this);
        mCandidateView.setService(this);
        mCandidateView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));

        mainLayout.addView(mCandidateView);
        setCandidatesViewShown(true);

        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap triggers a scan only when the client and device exist and the device
                // reports connection state 8; otherwise the tap reruns connectScanner. The trigger
                // result is ignored.
                if (mClient != null && mDeviceClient != null && mDeviceClient.getConnectionState() == 8) {
                    mDeviceClient.trigger(new PropertyCallback() {
                        @Override
                        public void onComplete(CaptureError captureError, Property property) {

                        }
                    });
                } else {
                    connectScanner();
                }
            }
        });

        errorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With Bluetooth on and the companion app installed, a missing or lost connection
                // shows the retry alert and a live one reconnects. With Bluetooth on but no
                // companion app, the tap offers installation. With Bluetooth off it does nothing.
                if (checkBluetoothEnabled() && appInstalledOrNot("com.belvomex.companion")) {
                    if (mConnectionState == null) {
                        AlertUtils.showConnectionRetryAlert(SoftKeyboard.this, mInputView);
                    } else if (mConnectionState != null && !mConnectionState.isConnected()) {
                        AlertUtils.showConnectionRetryAlert(SoftKeyboard.this, mInputView);
                    }else {
                        connectScanner();
                    }
                } else if (checkBluetoothEnabled() && !appInstalledOrNot("com.belvomex.companion")){
                    AlertUtils.showInstallCompanionAlert(SoftKeyboard.this, mInputView);
                }
            }
        });

        bluetoothButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertUtils.showBluetoothOnAlert(SoftKeyboard.this, mInputView);
            }
        });

        // The scan button starts half transparent; changeScanButton(true) in setScannerView makes
        // it opaque once the device reports a connection state of at least 3.
        scanButton.setAlpha(0.5f);

        setScannerView();

        return parentLayout;
    }

    /**
     * Outside fullscreen, the content inset is moved up to the visible top, so the editor app is
     * laid out above the whole visible keyboard window, candidate strip included.
     */
    @Override
    public void onComputeInsets(InputMethodService.Insets outInsets) {
        super.onComputeInsets(outInsets);
        if (!isFullscreenMode()) {
            outInsets.contentTopInsets = outInsets.visibleTopInsets;
        }
    }

    /**
     * Resets per-field state, then picks mCurKeyboard and mPrediction from the field's inputType,
     * the auto-switch preference and the saved locale. With auto switching off, every field gets
     * the letter layout for the locale. With it on, email fields get mEmailKeyboard, URI fields
     * mWebKeyboard, numbers and dates mNumericKeyboard, and phone fields mDialPadKeyboard.
     * fromChangeToNumericKeyboard records email (1) or web (2) so the mode keys can return there.
     */
    @Override
    public void onStartInput(final EditorInfo attribute, boolean restarting) {
        super.onStartInput(attribute, restarting);
        // Reset our state. We want to do this even if restarting, because
        // the underlying state of the text editor could have changed in any way.
        finishTextComposition();

        mComposing.setLength(0);
        trimmedBeforeCursorString.setLength(0);
        updateCandidates();
        editor = attribute;
        if(!restarting) {
            // Clear shift states.
            mMetaState = 0;
        }

        mCompletionOn = false;
        mCompletions = null;

        fromChangeToNumericKeyboard=0;
        HINT_LABEL_SPECIFICATION = AppConstants.SHOW_NUMERIC_HINT_LABEL;
        AUTO_COMPLETE_CONTROLLER = true;
        isBackPressed = false;
        // Refreshing the aliases here makes mQwertyKeyboard and mEmailKeyboard match a locale
        // chosen since the last field.
        setSelectedLanguageKeyboard();
        // Auto switching decides below whether each field keeps the letter layout. The exact
        // inputType values in the next test are checked before the class switch, so email or URI
        // fields with other flags fall through to the TYPE_CLASS_TEXT variation checks instead.
        boolean autoSwitcherEnabled = CommonUtils.getPreferencesBoolean(getApplicationContext(), AppConstants.AUTO_SWITCH);
        // We are now going to initialize our state based on the type of
        // text being edited.
        if (attribute.inputType == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
                || attribute.inputType == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS)
                || attribute.inputType == InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS
                || attribute.inputType == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                        | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                        | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS)){
            mPrediction = false;
            if (!autoSwitcherEnabled) {
                mCurKeyboard = mQwertyKeyboard;
            } else {
                mCurKeyboard = mEmailKeyboard;
                fromChangeToNumericKeyboard=1;
            }
        }
        else if (attribute.inputType == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI)) {
            mPrediction = false;
            if (!autoSwitcherEnabled) {
                mCurKeyboard = mQwertyKeyboard;
            } else {
                mCurKeyboard = mWebKeyboard;
                fromChangeToNumericKeyboard = 2;
            }
        }
        else {
            // Only the class bits decide the case here; the variation and flags are examined
            // inside the text case.
            switch (attribute.inputType & InputType.TYPE_MASK_CLASS) {

                case InputType.TYPE_CLASS_NUMBER:
                case InputType.TYPE_CLASS_DATETIME:
                    // Numbers and dates use the numeric keyboard, with no extra features.
                    mPrediction = false;
                    if (!autoSwitcherEnabled) {
                        mCurKeyboard = mQwertyKeyboard;
                    } else {
                        mCurKeyboard = mNumericKeyboard;
                        // HINT_LABEL_SPECIFICATION is SHOW_ALPHABETIC_HINT_LABEL for numeric and
                        // dial-pad fields, 2 after switching to symbols or numbers by key, and
                        // SHOW_NUMERIC_HINT_LABEL otherwise. It is reset on every onStartInput.
                        HINT_LABEL_SPECIFICATION = AppConstants.SHOW_ALPHABETIC_HINT_LABEL;
                    }
                    break;

                case InputType.TYPE_CLASS_TEXT:
                    mPrediction = CommonUtils.getPreferencesBoolean(getApplicationContext(),AppConstants.PREDICTIVE);
                    mCurKeyboard = mQwertyKeyboard;
                    //We now look for a few special variations of text that will
                    //modify our behavior.
                    int variation = attribute.inputType & InputType.TYPE_MASK_VARIATION;
                    if (variation == InputType.TYPE_TEXT_VARIATION_PASSWORD ||
                            variation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD ||
                            variation == InputType.TYPE_TEXT_VARIATION_URI || variation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD) {
                        // Do not display predictions / what the user is typing
                        // when they are entering a password or a URI
                        mPrediction = false;
                    }
                    // An email or filter variation with auto switching off keeps the letter layout
                    // and restores the predictive preference that the password check above may
                    // have cleared.
                    if (variation == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS ||
                            variation == InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS
                            || variation == InputType.TYPE_TEXT_VARIATION_FILTER) {
                        mPrediction = false;
                        if (!autoSwitcherEnabled) {
                            mCurKeyboard = mQwertyKeyboard;
                            mPrediction = CommonUtils.getPreferencesBoolean(getApplicationContext(),AppConstants.PREDICTIVE);
                        } else {

                            mCurKeyboard = mEmailKeyboard;
                            fromChangeToNumericKeyboard = 1;
                        }
                    }
                    if (variation == InputType.TYPE_TEXT_VARIATION_URI) {
                        mPrediction = false;
                    }
                    // Completions from the app are only used in fullscreen, because mCompletionOn
                    // takes the value of isFullscreenMode().
                    if ((attribute.inputType & InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE) != 0){
                        mCompletionOn = isFullscreenMode();
                    }
                    break;
                case InputType.TYPE_CLASS_PHONE:
                    mPrediction = false;
                        if (!autoSwitcherEnabled) {
                            // For phone fields without auto switching, a saved French locale picks
                            // the French letter layout directly, and any other locale goes through
                            // setSelectedLanguageKeyboard.
                            if (new Locale(CommonUtils.getPreferencesString(getApplicationContext(), AppConstants.SELECTED_LOCALE,
                                    String.valueOf(Locale.ENGLISH))).equals(Locale.FRENCH)) {
                                mQwertyKeyboard = mQwertyKeyboardFrench;
                            } else {
                                setSelectedLanguageKeyboard();
                            }
                            mCurKeyboard = mQwertyKeyboard;
                        } else {
                            mCurKeyboard = mDialPadKeyboard;
                            HINT_LABEL_SPECIFICATION = AppConstants.SHOW_ALPHABETIC_HINT_LABEL;
                        }
                        break;
                case InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS:
                case InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS:
                    mPrediction = false;
                    if (!autoSwitcherEnabled) {
                        mCurKeyboard = mQwertyKeyboard;
                    } else {
                        mCurKeyboard = mEmailKeyboard;
                        fromChangeToNumericKeyboard = 1;
                    }
                    break;
                default:
                    mCurKeyboard = mQwertyKeyboard;
                    mPrediction = CommonUtils.getPreferencesBoolean(getApplicationContext(),AppConstants.PREDICTIVE);
            }
        }

        // Posted to run 10 ms later on the thread that called onStartInput. When the task runs it
        // reads mCurKeyboard, so it configures whatever layout is current at that moment. A field
        // with inputType 0 also hides the candidate strip.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (attribute.inputType == 0) {
                    setCandidateViewVisible(false);
                }
                updateShiftKeyState(getCurrentInputEditorInfo());
                enterClosesKeyboard = mCurKeyboard.setImeOptions(getApplicationContext(),attribute.imeOptions);
            }
        }, 10);

    }

    /**
     * Maps the saved locale string to the letter and email layouts by language only. "fr", "de"
     * and "es" pick French, German and Spanish. Any other value gets English, including a string
     * with a country part such as "fr_FR", which new Locale treats as a whole language name.
     */
    private void setSelectedLanguageKeyboard(){
        String preferenceString = CommonUtils.getPreferencesString(getApplicationContext(), AppConstants.SELECTED_LOCALE, String.valueOf(Locale.ENGLISH));
        Locale loc = new Locale(preferenceString);
        if (loc.equals(Locale.FRENCH)){
            mQwertyKeyboard = mQwertyKeyboardFrench;
            mEmailKeyboard = mEmailFrenchKeyboard;
        }else if(loc.equals(Locale.GERMAN)){
            mQwertyKeyboard = mQwertyKeyboardGerman;
            mEmailKeyboard = mEmailGermanKeyboard;
        }else if(loc.equals(new Locale("es"))){
            mQwertyKeyboard = mQwertyKeyboardSpanish;
            mEmailKeyboard = mEmailSpanishKeyboard;
        }else {
            mQwertyKeyboard = mQwertyKeyboardEnglish;
            mEmailKeyboard = mEmailEnglishKeyboard;
        }
    }

    /**
     * Clears both composing buffers, hides the strip and resets mCurKeyboard to the letter layout,
     * so a field without its own case starts there. closing() dismisses any open popups on the
     * view.
     */
    @Override
    public void onFinishInput() {
        super.onFinishInput();
        // Clear current composing text and candidates.
        mComposing.setLength(0);
        trimmedBeforeCursorString.setLength(0);

        updateCandidates();

        setCandidateViewVisible(false);

        mCurKeyboard = mQwertyKeyboard;
        if (mInputView != null) {
            mInputView.closing();
        }

    }

    /**
     * Every visibility change also refreshes the scanner buttons; nothing happens before the
     * candidate view exists.
     */
    private void setCandidateViewVisible(boolean shown) {
        if(mCandidateView != null) {
            if (shown) {
                mCandidateView.setVisibility(View.VISIBLE);
            } else {
                mCandidateView.setVisibility(View.GONE);
            }
            setScannerView();
        }
    }

    /**
     * Applies the layout picked in onStartInput, resets the hardware-key and backspace flags,
     * shows the punctuation row, and reconnects the scanner that onFinishInputView disconnected.
     */
    @Override
    public void onStartInputView(EditorInfo attribute, boolean restarting) {
        super.onStartInputView(attribute, restarting);
        setLatinKeyboard(mCurKeyboard);
        IS_KEYBOARD_AVAILABLE = true;
        isBackPressed = false;
        mInputView.closing();
        final InputMethodSubtype subtype = mInputMethodManager.getCurrentInputMethodSubtype();
        mInputView.setSubtypeOnSpaceKey(subtype);
        setSuggestions(defaultSuggestions, true, true);
        enterClosesKeyboard = mCurKeyboard.setImeOptions(getApplicationContext(),attribute.imeOptions);
        connectScanner();

    }

    @Override
    public void onCurrentInputMethodSubtypeChanged(InputMethodSubtype subtype) {
        mInputView.setSubtypeOnSpaceKey(subtype);
    }

    /**
     * Runs after every cursor or text change in the editor and drives word suggestions. It either
     * takes the word right before the cursor, marks it as the composing region and lists matches,
     * or, when a space or newline has just been typed, may replace the previous word with a
     * suggestion. Because onKey commits characters directly, this is where words are recognised. A
     * NullPointerException from a missing input connection or null text is caught and logged, and
     * the next update tries again.
     */
    @Override
    public void onUpdateSelection(int oldSelStart, int oldSelEnd,
                                  int newSelStart, int newSelEnd,
                                  int candidatesStart, int candidatesEnd) {

        super.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd,
                candidatesStart, candidatesEnd);

        if(newSelStart != oldSelStart || newSelEnd != oldSelEnd) {
            if(mInputView != null) {
                mInputView.setPopupOffset(0, 0);
            }
            // In practice the first branch is taken whenever the cursor moved forward by at least
            // one position, because a non-blank character before the cursor also makes the
            // two-character text non-blank. Any other move turns auto-replace off and restores the
            // punctuation row.
            try {
                if((newSelStart-oldSelStart) >= 1 && ( TextUtils.isEmpty((getCurrentInputConnection().getTextBeforeCursor(1,0).toString()).trim())
                        || !(TextUtils.isEmpty(getCurrentInputConnection().getTextBeforeCursor(2,0).toString().trim())))){
                    if (oldSelStart == 0 && newSelStart == 0){
                        AUTO_COMPLETE_CONTROLLER = true;
                        isHighlighted = false;
                        setSuggestions(defaultSuggestions,true,true);
                    }
                }else{
                    AUTO_COMPLETE_CONTROLLER = false;
                    isHighlighted = false;
                    setSuggestions(defaultSuggestions,true,true);
                }
                // Requesting newSelStart characters asks for all text from the start of the field
                // to the cursor. When the editor returns all of it, the string's length equals the
                // cursor position used by setComposingRegion.
                if (!TextUtils.isEmpty(getCurrentInputConnection().getTextBeforeCursor(newSelStart,0).toString())) {

                    textBeforeCursor = (String) getCurrentInputConnection().getTextBeforeCursor(newSelStart, 0);

                    if (textBeforeCursor != null && !textBeforeCursor.isEmpty()) {
                        lastWord = "";
                        // Find the start of the word right before the cursor
                        int whiteSpaceSingleBefore = -1;
                        // Scans back from the cursor to the first character that is a space, a
                        // newline, or not accepted by CommonUtils.isValidCharacter. For "hi there"
                        // the scan stops at the space at index 2, giving lastWord "there". With
                        // "hi there " it stops at once and lastWord stays empty. If no such
                        // character is found, the whole text is the word.
                        for (int i = textBeforeCursor.length() - 1; i >= 0; i--) {
                            if (CommonUtils.isValidCharacter(Character.toString(textBeforeCursor.charAt(i))) && !Character.toString(textBeforeCursor.charAt(i)).equalsIgnoreCase(" ")
                                    && !Character.toString(textBeforeCursor.charAt(i)).equalsIgnoreCase("\n")) {
                                continue;
                            }
                            whiteSpaceSingleBefore = i;
                            break;
                        }
                        if (whiteSpaceSingleBefore >= 0) {
                            if (textBeforeCursor.substring(whiteSpaceSingleBefore + 1, textBeforeCursor.length()) != null &&
                                    textBeforeCursor.substring(whiteSpaceSingleBefore + 1, textBeforeCursor.length()).length() > 0) {
                                lastWord = textBeforeCursor.substring(whiteSpaceSingleBefore + 1, textBeforeCursor.length());
                                // secondLastWord keeps the last non-empty word, so after a space
                                // is typed it still names the word just finished.
                                secondLastWord = lastWord;
                            }
                        } else {
                            lastWord = textBeforeCursor;
                            secondLastWord = textBeforeCursor;
                        }
                    }

                    // When a word directly precedes the cursor, it is listed and marked as
                    // composing; for "hi there" the region is 3..8. trimmedBeforeCursorString
                    // keeps a copy so that pickSuggestionManually can replace the word.
                    if (lastWord != null && lastWord.length() > 0 && textBeforeCursor != null && getCurrentInputConnection().getTextBeforeCursor(1, 0) != null
                            && !((String) getCurrentInputConnection().getTextBeforeCursor(1, 0)).equalsIgnoreCase(" ") &&  (TextUtils.isEmpty(getCurrentInputConnection().getTextBeforeCursor(1,0).toString())
                            || !((String) getCurrentInputConnection().getTextBeforeCursor(1, 0)).equalsIgnoreCase("\n"))) {
                        showSuggestedWords(lastWord);
                        trimmedBeforeCursorString.setLength(0);
                        trimmedBeforeCursorString.append(lastWord);
                        getCurrentInputConnection().setComposingRegion(textBeforeCursor.length() - lastWord.length(), textBeforeCursor.length());
                    } else {
                        // Otherwise a separator was just typed. Auto-replace needs all of these: a
                        // remembered word, at least one suggestion besides the typed word, a
                        // forward move, prediction and the auto-completion preference on, and more
                        // than 100 ms since the previous key.
                        if (trimmedBeforeCursorString != null && trimmedBeforeCursorString.length() > 0 &&
                                mSuggestions != null && mSuggestions.size() > 1 &&

                                (newSelStart - oldSelStart) > 0 && mPrediction && CommonUtils.getPreferencesBoolean(getApplicationContext(), AppConstants.AUTO_COMPLETION)  && (autoCorrectElapseTime>100) ) {

                            // Two blank characters just before the cursor, as after a double
                            // space, turn replacement off; a move that started at offset 0 turns
                            // it back on.
                            if ((newSelStart - oldSelStart) > 0 && TextUtils.isEmpty((getCurrentInputConnection().getTextBeforeCursor(2, 1).toString()).trim())) {
                                AUTO_COMPLETE_CONTROLLER = false;
                            } else if (oldSelStart == 0) {
                                AUTO_COMPLETE_CONTROLLER = true;
                            }

                            if((newSelStart - oldSelStart) > 0 && AUTO_COMPLETE_CONTROLLER && (pressedKeyCode == 32 || pressedKeyCode == 10)) {
                                int composingRegionStart = 0;
                                if (secondLastWord != null && secondLastWord.length() > 0 && textBeforeCursor != null && textBeforeCursor.length() > 0) {
                                    // The replaced region covers the previous word plus the
                                    // separator just typed. For example, with textBeforeCursor
                                    // "hello wrd " (10 chars) and secondLastWord "wrd", the start
                                    // is 10 - 4 = 6, so 6..10 covers "wrd ".
                                    composingRegionStart = textBeforeCursor.length() - (secondLastWord.length() + 1);
                                } else {
                                    if (textBeforeCursor != null && textBeforeCursor.length() > 1) {
                                        composingRegionStart = textBeforeCursor.length() - 1;
                                    }
                                }

                                // The character before the separator must be accepted by
                                // isValidCharacter, so a separator typed after punctuation leaves
                                // the text alone. A word found in the dictionary is rewritten
                                // unchanged; otherwise mSuggestions.get(1), the first entry after
                                // the typed word, takes its place, followed by the same separator.
                                // Setting the region over word plus separator and then committing
                                // mComposing performs the swap in a single commit.
                                if (textBeforeCursor.length() >= 2 && composingRegionStart >=0) {
                                    if (CommonUtils.isValidCharacter(Character.toString(textBeforeCursor.charAt(textBeforeCursor.length() - 2)))) {
                                        String defaultLanguage = String.valueOf(Locale.ENGLISH);
                                        String language = TextUtils.isEmpty(CommonUtils.getPreferencesString(getApplicationContext(), AppConstants.SELECTED_LOCALE, String.valueOf(Locale.ENGLISH))) ? defaultLanguage : CommonUtils.getPreferencesString(getApplicationContext(), AppConstants.SELECTED_LOCALE, String.valueOf(Locale.ENGLISH));
                                        boolean isSecondLastWordExist = dictionaryTable.isWordExist(CommonUtils.discardMalForm(secondLastWord), null, language);
                                        mComposing.setLength(0);
                                        trimmedBeforeCursorString.setLength(0);
                                        if (pressedKeyCode == 32) {
                                            if (isSecondLastWordExist) {
                                                mComposing.append(secondLastWord).append(" ");
                                            } else {
                                                mComposing.append(mSuggestions.get(1)).append(" ");

                                            }
                                        } else if (pressedKeyCode == 10) {
                                            if (isSecondLastWordExist) {
                                                mComposing.append(secondLastWord).append("\n");
                                            } else {
                                                mComposing.append(mSuggestions.get(1)).append("\n");
                                            }
                                        }
                                        getCurrentInputConnection().setComposingRegion(composingRegionStart, textBeforeCursor.length());
                                        commitTyped(getCurrentInputConnection());
                                        finishTextComposition();

                                    }
                                }
                                AUTO_COMPLETE_CONTROLLER = false;
                            }
                            AUTO_COMPLETE_CONTROLLER = true;
                            setDefaultSuggestion();
                        } else {
                            trimmedBeforeCursorString.setLength(0);
                            setDefaultSuggestion();
                        }

                    }

                    // Keeps the composing region only when a word was found and the cursor moved
                    // by exactly one character, or by four right after a web suffix key. Any other
                    // jump, such as a tap elsewhere or a paste, finishes composition so that the
                    // next commit does not replace the marked word.
                    if ((!WEB_KEY_PRESS_CONTROLLER && (oldSelStart - newSelStart) != 1 && (newSelStart - oldSelStart) != 1) || (WEB_KEY_PRESS_CONTROLLER && (oldSelStart - newSelStart) != 4 && (newSelStart - oldSelStart) != 4) || TextUtils.isEmpty(lastWord)) {
                        finishTextComposition();
                    }
                }else{
                    // No text before the cursor: auto-replace is re-armed and the punctuation row
                    // is restored when its conditions hold.
                    AUTO_COMPLETE_CONTROLLER = true;
                    setDefaultSuggestion();
                }
            } catch(NullPointerException e){
                e.printStackTrace();
            }
        }
        // Whatever the move, pending mComposing is dropped and composition finished when the
        // selection has left the end of the composing span or a newline sits just before the
        // cursor.
        try {
            if ((mComposing.length() > 0 && (newSelStart != candidatesEnd
                    || newSelEnd != candidatesEnd)) || (((String)getCurrentInputConnection().getTextBeforeCursor(1,0)).equalsIgnoreCase("\n")) ) {
                mComposing.setLength(0);
                finishTextComposition();
            }
        } catch (NullPointerException e){
            e.printStackTrace();
        }

    }

    /**
     * Shows the punctuation row only when the second-to-last character of the last
     * textBeforeCursor snapshot is accepted by isValidCharacter, as in "word " where 'd' precedes
     * the space. It also requires that no hardware key has been released since the view started.
     */
    private void setDefaultSuggestion() {
        isHighlighted = false;
        if (textBeforeCursor != null && textBeforeCursor.length() >= 2 && IS_KEYBOARD_AVAILABLE) {
            if (CommonUtils.isValidCharacter(Character.toString(textBeforeCursor.charAt(textBeforeCursor.length() - 2)))) {
                setSuggestions(defaultSuggestions,true,true);
            }
        }
    }


    /**
     * Releases the composing region so the marked word stays as written; when no EditorInfo has
     * been received yet, it also hides the strip.
     */
    private void finishTextComposition() {

        final InputConnection ic = getCurrentInputConnection();
        if (ic != null) {
            ic.finishComposingText();
        }
        if(editor == null){
            setCandidateViewVisible(false);
        }
    }

    /**
     * Only acts when mCompletionOn is set. A null array clears and hides the strip; null entries
     * inside the array are skipped.
     */
    @Override
    public void onDisplayCompletions(CompletionInfo[] completions) {

        if (mCompletionOn) {
            mCompletions = completions;
            if (completions == null) {
                setSuggestions(null, false, false);
                setCandidateViewVisible(false);
                return;
            }

            List<String> stringList = new ArrayList<>();
            for (int i=0; i<completions.length;i++){
                CompletionInfo ci = completions[i];
                if (ci != null) stringList.add(ci.getText().toString());
            }
            setSuggestions(stringList, true, true);
        }
    }

    /**
     * Back first lets the keyboard view close a popup. Volume keys press the scan button but
     * return false, so the key is not consumed. Hardware Enter is left to the app. Hardware delete
     * edits mComposing while it holds text; otherwise the default handling runs.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch (keyCode) {

            case KeyEvent.KEYCODE_BACK:
                if (event.getRepeatCount() == 0 && mInputView != null) {
                    if (mInputView.handleBack()) {
                        return true;
                    }
                }
                break;
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                scanButton.performClick();
                return false;
            case KeyEvent.KEYCODE_ENTER:
                return false;
            case KeyEvent.KEYCODE_DEL:
                if (mComposing.length() > 0) {
                    onKey(Keyboard.KEYCODE_DELETE, null);
                    return true;
                }
        }

        return super.onKeyDown(keyCode,event);
    }

    /**
     * Hardware key releases update mMetaState while prediction is on, and they set
     * IS_KEYBOARD_AVAILABLE to false, which stops setDefaultSuggestion until the next
     * onStartInputView.
     */
    @Override
    public boolean onKeyUp(int keyCode,KeyEvent event){

        if(mPrediction) {
            mMetaState = MetaKeyKeyListener.handleKeyUp(mMetaState, keyCode, event);
        }
        IS_KEYBOARD_AVAILABLE = false;
        return super.onKeyUp(keyCode,event);

    }

    /**
     * Does nothing when the buffer is empty. Otherwise it commits mComposing, then stores the word
     * in the system user dictionary when it is not a punctuation entry, equals suggestionsList's
     * first entry, and is not already in the personal dictionary for the saved locale. Finally it
     * clears the buffer and offers the punctuation row.
     */
    private void commitTyped(InputConnection inputConnection) {
        if (mComposing.length() > 0) {
            inputConnection.commitText(mComposing, 1);
            if (!mComposing.toString().isEmpty()) {
                if (!defaultSuggestions.contains(mComposing.toString().trim()) && suggestionsList.get(0).trim().equals(mComposing.toString().trim())) {
                    // Remember typed words that are not yet in the personal dictionary
                    if (!UserPersonalDictionaryHelper.checkWordsFromPersonalDictionary(SoftKeyboard.this, mComposing.toString().trim(), CommonUtils.getPreferencesString(getApplicationContext(), AppConstants.SELECTED_LOCALE, String.valueOf(Locale.ENGLISH)))) {
                        // The locale-aware addWord overload adds the word with frequency 255 for
                        // the saved locale; older releases use the overload without a locale.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            UserDictionary.Words.addWord(SoftKeyboard.this, mComposing.toString().trim(), 255, "", new Locale(CommonUtils.getPreferencesString(getApplicationContext(), AppConstants.SELECTED_LOCALE, String.valueOf(Locale.ENGLISH))));
                        } else {
                            UserDictionary.Words.addWord(SoftKeyboard.this, mComposing.toString().trim(), 255, 0);
                        }
                    }

                }
            }
            mComposing.setLength(0);
            setDefaultSuggestion();
        }
    }

    /**
     * Only acts on the letter, email and web layouts. With the auto-capital preference on, shift
     * follows caps lock or the editor's cursor caps mode for the field's inputType. With the
     * preference off, shift is cleared.
     */
    private void updateShiftKeyState(EditorInfo attr) {
        if (attr != null
                && mInputView != null && (mQwertyKeyboard == mInputView.getKeyboard() || mEmailKeyboard == mInputView.getKeyboard() || mWebKeyboard == mInputView.getKeyboard() )) {
            EditorInfo currentInputEditorInfo = getCurrentInputEditorInfo();
            int caps = 0;
            if (currentInputEditorInfo != null) {
                try {
                    if (currentInputEditorInfo.inputType != InputType.TYPE_NULL) {
                        caps = getCurrentInputConnection().getCursorCapsMode(attr.inputType);
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }

            }
            if(CommonUtils.getPreferencesBoolean(getApplicationContext(), AppConstants.AUTO_CAPITAL)) {
                mInputView.setShifted(mCapsLock || caps != 0);
            }else{
                mInputView.setShifted(false);
            }
        }
    }

    /**
     * Sends a full press and release as two key events; nothing is sent when no input connection
     * is bound.
     */
    private void keyDownUp(int keyEventCode) {
        final InputConnection currentInputConnection = getCurrentInputConnection();
        if (currentInputConnection != null) {
            currentInputConnection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyEventCode));
            currentInputConnection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyEventCode));
        }
    }

    /**
     * Sends a key: enter closes the keyboard or performs the editor action,
     * digits are sent as key events, everything else is committed as text.
     */
    private void sendKey(int keyCode) {
        if (keyCode == '\n') {
            mComposing.setLength(0);
            // enterClosesKeyboard holds the result of setImeOptions for the current editor. When it
            // is true, Enter hides the keyboard instead of running the editor action.
            if (enterClosesKeyboard) {
                handleClose();
            } else {
                handleActionKey();
            }
        } else if (keyCode >= '0' && keyCode <= '9') {
            mComposing.setLength(0);
            // Digits go out as key events: '7' is 55, and 55 - 48 + KEYCODE_0 (7) gives 14, which
            // is KEYCODE_7.
            keyDownUp(keyCode - '0' + KeyEvent.KEYCODE_0);
        } else {
            // Any other code reaching this point is committed as a single character.
            getCurrentInputConnection().commitText(String.valueOf((char) keyCode), 1);
        }
    }

    /**
     * IME_FLAG_NO_ENTER_ACTION is kept in the mask, so a field that sets it never matches an
     * action case and gets a plain Enter key event. Unspecified, none and previous actions end up
     * the same way.
     */
    private void handleActionKey() {
        final InputConnection ic = getCurrentInputConnection();
        if (ic == null) {
            return;
        }
        int action = getCurrentInputEditorInfo().imeOptions
                & (EditorInfo.IME_MASK_ACTION | EditorInfo.IME_FLAG_NO_ENTER_ACTION);
        switch (action) {
            case EditorInfo.IME_ACTION_GO:
                ic.performEditorAction(EditorInfo.IME_ACTION_GO);
                break;
            case EditorInfo.IME_ACTION_SEARCH:
                ic.performEditorAction(EditorInfo.IME_ACTION_SEARCH);
                break;
            case EditorInfo.IME_ACTION_SEND:
                ic.performEditorAction(EditorInfo.IME_ACTION_SEND);
                break;
            case EditorInfo.IME_ACTION_NEXT:
                ic.performEditorAction(EditorInfo.IME_ACTION_NEXT);
                break;
            case EditorInfo.IME_ACTION_DONE:
                ic.performEditorAction(EditorInfo.IME_ACTION_DONE);
                break;
            default:
                keyDownUp(KeyEvent.KEYCODE_ENTER);
                break;
        }
    }

    // Implementation of KeyboardViewListener

    @Override
    public void onKey(int primaryCode, int[] keyCodes) {
        // The key code and the gap since the previous key are recorded first because
        // onUpdateSelection, which runs after the editor applies this key, uses both. Separators
        // and web suffix keys finish any composing word before committing, so the marked word is
        // not overwritten. All codes that match no branch are typed as characters.
        pressedKeyCode = primaryCode;
        autoCorrectElapseTime = System.currentTimeMillis() - keyPressTime;
        keyPressTime = System.currentTimeMillis();
        WEB_KEY_PRESS_CONTROLLER = false;
        if(isWordSeparator(primaryCode)){
            finishTextComposition();
            sendKey(primaryCode);
            updateShiftKeyState(getCurrentInputEditorInfo());
        } else if (primaryCode == AppConstants.HIDE_KEY_CODE || primaryCode == AppConstants.SCANNER_KEY_CODE || primaryCode == Keyboard.KEYCODE_CANCEL) {
            // These keys have no action
        } else if (primaryCode == KEYCODE_DELETE) {
            isHighlighted = false;
            isBackPressed = true;
            handleBackspace();
        } else if (primaryCode == KEYCODE_CAPS) {
            manageShiftKey();
            manageShiftSuggestions();
        } else if (primaryCode == KEYCODE_MODE_CHANGE) {
            keyModeChange();
        }
        else if(primaryCode == KEYCODE_LANGUAGE_SWITCH){
            handleLanguageSwitch();
        }
        else if (primaryCode == KEYCODE_WEB_NET){
            finishTextComposition();
            getCurrentInputConnection().commitText(".net", 1);
            WEB_KEY_PRESS_CONTROLLER = true;
        }
        else if (primaryCode == KEYCODE_WEB_COM){
            finishTextComposition();
            getCurrentInputConnection().commitText(".com", 1);
            WEB_KEY_PRESS_CONTROLLER = true;
        }

        else if (primaryCode == KEYCODE_WEB_ORG){
            finishTextComposition();
            getCurrentInputConnection().commitText(".org", 1);
            WEB_KEY_PRESS_CONTROLLER = true;
        }
        else if (primaryCode == KEYCODE_WEB_EDU){
            finishTextComposition();
            getCurrentInputConnection().commitText(".edu", 1);
            WEB_KEY_PRESS_CONTROLLER = true;
        }
        else if (primaryCode == KEYCODE_WEB_GOV){
            finishTextComposition();
            getCurrentInputConnection().commitText(".gov", 1);
            WEB_KEY_PRESS_CONTROLLER = true;
        }
        else if (primaryCode == KEYCODE_QWERTY_KEYPAD) {
            // Returns from the numeric layout to the field's source layout; the strip is shown
            // again only when that source is the letter layout.
            changeToSourceKeyboardView();
            HINT_LABEL_SPECIFICATION = AppConstants.SHOW_NUMERIC_HINT_LABEL;
            if(fromChangeToNumericKeyboard != 1 && fromChangeToNumericKeyboard != 2) {
                setCandidateViewVisible(true);
            }
        }
        else if (primaryCode == KEYCODE_NUMBER_KEYPAD){
            // Unlike the mode key, this branch also changes mCurKeyboard, and it hides the strip
            // while numbers are shown.
            mCurKeyboard = mNumericKeyboard;
            setCandidateViewVisible(false);
            setLatinKeyboard(mCurKeyboard);
            HINT_LABEL_SPECIFICATION = 2;
        }else{
            if(!isBackPressed){
                isHighlighted = true;
            }
            characterInput(primaryCode, keyCodes);
        }
        // A space or separator ends a run of backspaces, so the next character highlights the
        // strip again.
        if(pressedKeyCode == 32 || isWordSeparator(primaryCode)) {
            isBackPressed = false;
        }
    }

    /**
     * Redisplays suggestionsList, upper-cased while the caps latch (flagCaps 2) is on. The stored
     * list is never changed, so releasing the latch shows the original case again.
     */
    private void manageShiftSuggestions(){

        if(suggestionsList != null && !suggestionsList.isEmpty()){
            ArrayList<String> upperList = new ArrayList<>();
            for (int i = 0; i < suggestionsList.size(); i++){
                if (!TextUtils.isEmpty(suggestionsList.get(i).toUpperCase())){
                    upperList.add(suggestionsList.get(i).toUpperCase());
                }
            }

            if(flagCaps == 2 && !upperList.isEmpty()) {
                setSuggestions(upperList, true, true);
            }else{
                setSuggestions(suggestionsList, true, true);
            }
        }
    }

    /**
     * Reads the preview preference again on every character, so a settings change applies at the
     * next key.
     */
    public void characterInput(int primaryCode, int[] keyCodes) {
        if (CommonUtils.getPreferencesBoolean(getApplicationContext(),AppConstants.CHARACTER_PREVIEW)){
            mInputView.setPreviewEnabled(true);
        }
        else {
            mInputView.setPreviewEnabled(false);
        }
        handleCharacter(primaryCode, keyCodes);
    }

    /**
     * Toggles between symbols and the field's source layout. Composition is finished first so the
     * word before the cursor does not stay marked while the layout changes.
     */
    private void keyModeChange() {
        if (mInputView == null) {
            return;
        }
        finishTextComposition();
        Keyboard current = mInputView.getKeyboard();
        if (current == mSymbolsKeyboard || current == mSymbolsShiftedKeyboard) {
            HINT_LABEL_SPECIFICATION = AppConstants.SHOW_NUMERIC_HINT_LABEL;
            changeToSourceKeyboardView();

        } else {
            setLatinKeyboard(mSymbolsKeyboard);
            mSymbolsKeyboard.setShifted(false);

            HINT_LABEL_SPECIFICATION = 2;
        }
    }

    /**
     * Returns to the email, web or letter layout according to fromChangeToNumericKeyboard, always
     * unshifted; mCurKeyboard is not changed here.
     */
    private void changeToSourceKeyboardView(){
        switch (fromChangeToNumericKeyboard){
            case 1:          setLatinKeyboard(mEmailKeyboard);
                mEmailKeyboard.setShifted(false);
                break;
            case 2:          setLatinKeyboard(mWebKeyboard);
                mWebKeyboard.setShifted(false);
                break;
            default:         setLatinKeyboard(mQwertyKeyboard);
                mQwertyKeyboard.setShifted(false);
                break;
        }
    }


    /**
     * Runs after handleShift to manage the caps latch. A shift within 250 ms of the previous one,
     * with the counter at 0, sets flagCaps to 2, and onRelease then keeps letters shifted. The
     * next shift while latched clears the latch, unshifts and counts 1; another press within 250
     * ms brings the count to 2 and unshifts again. Slow presses while not latched leave only
     * handleShift's toggle in effect.
     */
    private void manageShiftKey(){
        handleShift();
        now = System.currentTimeMillis();
        long millSecElapsed = now - lastModified;
        if (flagCaps == 2){
            shiftKeyPressCount++;
            flagCaps = 0;
            Keyboard current = mInputView.getKeyboard();
            if (mQwertyKeyboard == current || mEmailKeyboard == current || mWebKeyboard == current ) {
                mInputView.setShifted(false);
            }
        }else if (millSecElapsed < 250) {
            shiftKeyPressCount++;
            if(shiftKeyPressCount == 2){
                flagCaps = 0;
                Keyboard current = mInputView.getKeyboard();
                if (mQwertyKeyboard == current || mEmailKeyboard == current || mWebKeyboard == current ) {
                    mInputView.setShifted(false);
                }
            }else {
                flagCaps = 2;
                shiftKeyPressCount =0;
            }
        }

        lastModified = System.currentTimeMillis();
    }


    /**
     * Commits a whole string, used for scanned lines and keys that carry text, inside one batch
     * edit so the editor sees the pending commit and the new text as one change.
     */
    @Override
    public void onText(CharSequence text) {
        InputConnection ic = getCurrentInputConnection();
        if (ic == null){
            return;
        }
        ic.beginBatchEdit();
        if (mComposing.length() > 0){
            commitTyped(ic);
        }
        // The word before the cursor may be marked as composing; finished first, it stays.
        ic.finishComposingText();
        ic.commitText(text, 1);
        ic.endBatchEdit();
        updateShiftKeyState(getCurrentInputEditorInfo());
    }

    /**
     * Update the list of available candidates from the current composing
     * text.
     */
    private void updateCandidates() {
        // Only lists words while app completions are off and mComposing has text; otherwise the
        // strip is left as it is.
        if (!mCompletionOn) {
            if (mComposing.length() > 0) {
                showSuggestedWords(String.valueOf(mComposing));
            }
        }
    }

    /**
     * Shows the given candidates in the candidate view.
     */
    public void setSuggestions(List<String> suggestions, boolean completions,
                               boolean typedWordValid) {

        // The strip is shown when there is a list to show, or while the extract view is up, and
        // only if prediction is on. A null list hides it and keeps the previous mSuggestions for
        // index lookups.
        if(suggestions != null && suggestions.size()>0) {
            setCandidateViewVisible(mPrediction);
        }
        else if (isExtractViewShown()) {
            setCandidateViewVisible(mPrediction);
        }
        else {
            setCandidateViewVisible(false);
        }

        if (suggestions != null) mSuggestions = suggestions;
        if(mCandidateView != null) {
            mCandidateView.setSuggestions(suggestions, completions, typedWordValid,isHighlighted);
        }
    }

    /**
     * Composing text longer than one character loses its last character. A single character is
     * removed by committing empty text over it. With nothing composing, a DEL key event goes to
     * the editor. Shift is then recomputed in every case.
     */
    private void handleBackspace() {
        int length = mComposing.length();
        if (length > 1) {
            mComposing.delete(length - 1, length);
            getCurrentInputConnection().setComposingText(mComposing, 1);
            updateCandidates();
        } else if (length > 0) {
            mComposing.setLength(0);
            getCurrentInputConnection().commitText("", 0);
            updateCandidates();
        } else {
            keyDownUp(KeyEvent.KEYCODE_DEL);
        }
        updateShiftKeyState(getCurrentInputEditorInfo());
    }

    /**
     * Shows the list of suggested words for user to choose from
     */
    private void showSuggestedWords(String str) {
        // Rebuilds suggestionsList for str. The typed text goes first, then personal-dictionary
        // words for the saved locale, then DictionaryTable matches for texts under 30 characters,
        // each in the typed text's case. The list is then shown through manageShiftSuggestions. If
        // the previous word is found in the dictionary, the highlight is cleared.
        if (suggestionsList != null) {
            if (suggestionsList.size() > 0) {
                suggestionsList.clear();
            }
            suggestionsList.add(String.valueOf(str));
            String defaultLanguage = String.valueOf(Locale.ENGLISH);
            String language = !TextUtils.isEmpty(CommonUtils.getPreferencesString(getApplicationContext(), AppConstants.SELECTED_LOCALE, String.valueOf(Locale.ENGLISH))) ? CommonUtils.getPreferencesString(getApplicationContext(), AppConstants.SELECTED_LOCALE, String.valueOf(Locale.ENGLISH)) : defaultLanguage;
            boolean isSecondLastWordExist = dictionaryTable.isWordExist(CommonUtils.discardMalForm(secondLastWord), new String[]{"WORD"}, language);
            if (isSecondLastWordExist) {
                isHighlighted = false;
            }
            UserPersonalDictionaryHelper.getWordsFromPersonalDictionary(SoftKeyboard.this, str, language, suggestionsList);
            Cursor cursor;
            if (dictionaryTable != null && str != null && str.length() > 0 && str.length() < 30) {
                cursor = dictionaryTable.getWordMatches(CommonUtils.discardMalForm(str), null, language);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            final String word = cursor.getString(cursor.getColumnIndex("WORD"));
                            // Case matching, traced: "He" and "H" turn "hello" into "Hello", "HE"
                            // gives "HELLO", and "he" keeps the stored form. Text with no letters,
                            // such as "12", counts as not lower case and gets upper-cased matches.
                            boolean isStringUpperCase = !str.equals(str.toLowerCase());
                            boolean isStringLowerCase = !str.equals(str.toUpperCase());

                            // Match the capitalization of the typed text
                            if (isStringUpperCase && (isStringLowerCase || str.length() == 1)) {
                                addSuggestionWord(word.substring(0, 1).toUpperCase() + word.substring(1));
                            } else if (!isStringLowerCase) {
                                addSuggestionWord(word.toUpperCase());
                            } else {
                                addSuggestionWord(word);
                            }
                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                }
            }

            manageShiftSuggestions();
        }
    }

    /**
     * On the letter, email and web layouts, shift toggles, or stays on while caps lock is set. On
     * symbols it swaps to the shifted symbols layout and back, keeping both layouts' shift flags
     * in step with the one showing.
     */
    private void handleShift() {
        if (mInputView == null) {
            return;
        }

        Keyboard currentKeyboard = mInputView.getKeyboard();
        if (mQwertyKeyboard == currentKeyboard || mEmailKeyboard == currentKeyboard || mWebKeyboard == currentKeyboard ) {
            // Alphabet keyboard
            checkToggleCapsLock();
            mInputView.setShifted(mCapsLock || !mInputView.isShifted());
        } else if (currentKeyboard == mSymbolsKeyboard) {
            mSymbolsKeyboard.setShifted(true);
            setLatinKeyboard(mSymbolsShiftedKeyboard);
            mSymbolsShiftedKeyboard.setShifted(true);
        } else if (currentKeyboard == mSymbolsShiftedKeyboard) {
            mSymbolsShiftedKeyboard.setShifted(false);
            setLatinKeyboard(mSymbolsKeyboard);
            mSymbolsKeyboard.setShifted(false);
        }
    }

    /**
     * Composition is finished first because committing while a region is marked would replace the
     * marked word. The character is upper-cased when the view is shown shifted; shift is then
     * recomputed, which can drop it after the first letter.
     */
    private void handleCharacter(int primaryCode, int[] keyCodes) {
        finishTextComposition();
        int ch = primaryCode;
        if(isInputViewShown()) {
            if (mInputView.isShifted()) {
                ch = Character.toUpperCase(ch);
            }
        }

        getCurrentInputConnection().commitText(String.valueOf((char) ch), 1);
        updateShiftKeyState(getCurrentInputEditorInfo());

        mInputView.setPopupOffset(0, 0);
    }

    /**
     * Commits pending text, hides the strip and asks the system to hide the keyboard.
     */
    private void handleClose() {
        setCandidateViewVisible(false);
        commitTyped(getCurrentInputConnection());
        requestHideSelf(0);
        mInputView.closing();
    }

    /**
     * Window token of the keyboard's own window, which switchToLastInputMethod needs; it is null
     * before the window exists.
     */
    private IBinder getToken() {
        final Dialog dialog = getWindow();
        if (dialog == null) {
            return null;
        }
        final Window window = dialog.getWindow();
        if (window == null) {
            return null;
        }
        return window.getAttributes().token;
    }

    /**
     * The language key switches to the previously used input method; it does not change layouts
     * within this keyboard.
     */
    private void handleLanguageSwitch() {
        mInputMethodManager.switchToLastInputMethod(getToken());
    }


    /**
     * Two shift presses less than 10 ms apart toggle caps lock: a press at 1000 ms followed by one
     * at 1005 ms gives 1010 > 1005. Otherwise caps lock stays as it is.
     */
    private void checkToggleCapsLock() {
        long now = System.currentTimeMillis();
        if (mLastShiftTime + 10 > now) {
            mCapsLock = !mCapsLock;
            mLastShiftTime = 0;
        } else {
            mLastShiftTime = now;
        }
    }

    private String getWordSeparators() {

        return mWordSeparators;
    }

    public boolean isWordSeparator(int code) {
        String separators = getWordSeparators();
        return separators.contains(String.valueOf((char)code));
    }

    public void pickDefaultCandidate() {
        pickSuggestionManually(0);
    }

    /**
     * Commits the tapped entry using the first case that applies. An app completion goes through
     * commitCompletion. Otherwise pending mComposing is replaced by the mSuggestions entry plus a
     * space. Otherwise the word that onUpdateSelection marked is replaced the same way, the commit
     * landing over the editor's composing region. Otherwise the punctuation entry at that index is
     * committed.
     */
    public void pickSuggestionManually(int index) {
        isBackPressed = false;
        if (mCompletionOn && mCompletions != null && index >= 0
                && index < mCompletions.length) {
            CompletionInfo ci = mCompletions[index];
            getCurrentInputConnection().commitCompletion(ci);
            if (mCandidateView != null) {
                mCandidateView.clear();
            }
            updateShiftKeyState(getCurrentInputEditorInfo());
        } else if (mComposing.length() > 0) {
            if(mSuggestions != null && index >= 0) {
                mComposing.replace(0, mComposing.length(), mSuggestions.get(index)+" ");
            }
            commitTyped(getCurrentInputConnection());

        } else if (trimmedBeforeCursorString.length() > 0) {
            if(trimmedBeforeCursorString != null && index >= 0) {
                trimmedBeforeCursorString.replace(0, trimmedBeforeCursorString.length(), mSuggestions.get(index)+" ");
            }
            mComposing.append(trimmedBeforeCursorString);
            commitTyped(getCurrentInputConnection());
            trimmedBeforeCursorString.setLength(0);
        } else {
            mComposing.append(defaultSuggestions.get(index));
            commitTyped(getCurrentInputConnection());
        }
    }

    /**
     * Swipe right picks the first entry, which is the typed word itself when the list came from
     * showSuggestedWords.
     */
    @Override
    public void swipeRight() {
        if (mCompletionOn || mPrediction) {
            pickDefaultCandidate();
        }
    }

    /**
     * Swipe left deletes like backspace.
     */
    @Override
    public void swipeLeft() {
        handleBackspace();
    }

    /**
     * Swipe down closes the keyboard.
     */
    @Override
    public void swipeDown() {
        handleClose();
    }

    @Override
    public void swipeUp() {
    }

    /**
     * Runs on each key press. Key previews are disabled for Enter, cancel, delete, shift, hide,
     * mode change, space and the -32 and -10 codes. A click sound at volume 0.9 and a 30 ms
     * vibration follow when their settings are on.
     */
    @Override
    public void onPress(int primaryCode) {
        if (CommonUtils.getPreferencesBoolean(getApplicationContext(),AppConstants.CHARACTER_PREVIEW)) {
            if (primaryCode == 10 || primaryCode == Keyboard.KEYCODE_CANCEL || primaryCode == Keyboard.KEYCODE_DELETE
                    || primaryCode == Keyboard.KEYCODE_SHIFT || primaryCode == AppConstants.HIDE_KEY_CODE || primaryCode == Keyboard.KEYCODE_MODE_CHANGE
                    || primaryCode == 32 || primaryCode == -32 || primaryCode == -10) {
                mInputView.setPreviewEnabled(false);
            }else{
                mInputView.setPreviewEnabled(true);
            }
        }else {
            mInputView.setPreviewEnabled(false);
        }
        if (CommonUtils.getPreferencesBoolean(getApplicationContext(),AppConstants.SOUND_SETTINGS)){
            mAudioManager.playSoundEffect(AudioManager.FX_KEYPRESS_STANDARD, 0.9f);
        }
        if (CommonUtils.getPreferencesBoolean(getApplicationContext(),AppConstants.VIBRATION_SETTINGS)){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(
                        VibrationEffect.createOneShot(30, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                //deprecated in API 26
                ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(30);
            }
        }
    }

    /**
     * While the caps latch is on, shift is reapplied on every key release, because
     * updateShiftKeyState after a character can clear it.
     */
    @Override
    public void onRelease(int primaryCode) {
        if(flagCaps == 2){
            Keyboard current = mInputView.getKeyboard();
            if (mQwertyKeyboard == current || mEmailKeyboard == current || mWebKeyboard == current) {
                mInputView.setShifted(true);
            }
        }
    }


    @Override
    public void updateRingerMode() {
    }

    // Implementation of SpellCheckerSessionListener

    @Override
    public void onGetSuggestions(SuggestionsInfo[] results) {
        // Flattens every suggestion of every result into one list and shows it, replacing the
        // current strip.
        List<String> suggestions = new ArrayList<String>();
        for (int i = 0; i < results.length; ++i) {
            // Returned suggestions are contained in SuggestionsInfo
            final int len = results[i].getSuggestionsCount();

            for (int j = 0; j < len; ++j) {
                suggestions.add(results[i].getSuggestionAt(j));
            }
        }
        setSuggestions(suggestions, true, true);
    }

    private void dumpSuggestionsInfoInternal(
            final List<String> sb, final SuggestionsInfo si,
            final int offset, final int length) {
        // Returned suggestions are contained in SuggestionsInfo
        final int len = si.getSuggestionsCount();
        for (int j = 0; j < len; ++j) {
            sb.add(si.getSuggestionAt(j));
        }
    }

    /**
     * Flattens all sentence results, suggestion by suggestion, into one list before showing it.
     */
    @Override
    public void onGetSentenceSuggestions(
            SentenceSuggestionsInfo[] results) {
        final ArrayList<String> sb = new ArrayList<String>();
        for (int i = 0; i < results.length; ++i) {
            final SentenceSuggestionsInfo ssi = results[i];
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                for (int j = 0; j < ssi.getSuggestionsCount(); ++j) {
                    dumpSuggestionsInfoInternal(
                            sb, ssi.getSuggestionsInfoAt(j),
                            ssi.getOffsetAt(j), ssi.getLengthAt(j));
                }
            }
        }
        setSuggestions(sb, true, true);
    }

    /**
     * Used for database matches so that each word appears only once.
     */
    public void addSuggestionWord(String word) {
        if (!(suggestionsList.contains(word))) {
            suggestionsList.add(word);
        }
    }


    /**
     * Arrival posts a DeviceEvent, asks the client to open the device and records it. The open
     * event records the device and subscribes this service for battery updates. Ownership obtained
     * records the device and posts the event again. Every event, handled or not, ends with a
     * DEVICE_STATUS_CHANGE broadcast that redraws the buttons.
     */
    @Override
    public void onDeviceAvailabilityChanged(DeviceAvailabilityEvent deviceAvailabilityEvent) {
        DeviceClient deviceClient = deviceAvailabilityEvent.getDevice();
        switch (deviceAvailabilityEvent.getType()) {
            case DeviceAvailabilityEvent.TYPE_ARRIVAL:
                EventBus.getDefault().post(new DeviceEvent(3));
                mClient.open(deviceClient);
                mDeviceClient = deviceClient;
                break;
            case DeviceAvailabilityEvent.TYPE_OPEN:
                mDeviceClient = deviceClient;
                deviceClient.subscribe(this);
                break;
            case DeviceAvailabilityEvent.TYPE_OWNERSHIP_OBTAINED:
                mDeviceClient = deviceClient;
                EventBus.getDefault().post(new DeviceEvent(3));
                break;
        }
        sendBroadcast(new Intent(AppConstants.DEVICE_STATUS_CHANGE).setPackage(getPackageName()));
    }

    /**
     * Decoded scan data is processed by CommonUtils.processString, split on
     * AppConstants.ENTER_IN_STRING and scheduled 100 ms apart: for two lines A and B, A goes at 0
     * ms, Enter at 100 and B at 200. String.split drops trailing empty pieces, so a trailing
     * separator is handled by the extra Enter below.
     */
    @Override
    public void onData(DataEvent dataEvent) {
        // Get the raw data from the decoded event
        StringBuilder data = new StringBuilder(dataEvent.getData().getString());
        CommonUtils.processString(data, getApplicationContext());
        String completeData = data.toString();
        // Send each line with a delay and an enter key between lines
        String[] lines = completeData.split(AppConstants.ENTER_IN_STRING);
        int runnableTimer = 0;
        for (int i = 0; i < lines.length ; i++){
            runSendScannedDataTimer(lines[i],runnableTimer);
            if (i < lines.length -1){
                runnableTimer += 100;
                runSendScannedKeyCodeTimer(KeyEvent.KEYCODE_ENTER,runnableTimer);
                runnableTimer += 100;
            }
        }
        // For "A" followed by the separator, lines is just ["A"]: A goes out at 0 ms and this
        // Enter at 100.
        if (completeData.endsWith(AppConstants.ENTER_IN_STRING)){
            runnableTimer += 100;
            runSendScannedKeyCodeTimer(KeyEvent.KEYCODE_ENTER,runnableTimer);
        }
    }

    /**
     * Each call creates its own Timer, whose thread sends one package-scoped broadcast after
     * runTimer milliseconds; mReceiverScannedData then commits the text on the main thread.
     */
    public void runSendScannedDataTimer(final String data, int runTimer){
        final Timer timerSendScannedData = new Timer();
        timerSendScannedData.schedule(new TimerTask() {
            @Override
            public void run() {
                sendBroadcast(new Intent(AppConstants.DEVICE_SCANNED_DATA).setPackage(getPackageName()).putExtra("data",data));
                // One task a timer: cancelled, its thread ends.
                timerSendScannedData.cancel();
            }
        },runTimer);
    }

    /**
     * Same scheduling as runSendScannedDataTimer, but it carries a key code that the receiver
     * sends as a key press.
     */
    public void runSendScannedKeyCodeTimer(final int keyCode, int runTimer){
        final Timer timerSendScannedData = new Timer();
        timerSendScannedData.schedule(new TimerTask() {
            @Override
            public void run() {
                sendBroadcast(new Intent(AppConstants.DEVICE_SCANNED_KEYCODE).setPackage(getPackageName()).putExtra("data",keyCode));
                timerSendScannedData.cancel();
            }
        },runTimer);
    }

    @Override
    public void  onError(CaptureError e){
    }

    /**
     * Stores the latest state for setScannerView and the error button, then broadcasts
     * DEVICE_STATUS_CHANGE so the buttons redraw.
     */
    @Override
    public void onConnectionStateChanged(ConnectionState connectionState) {
        this.mConnectionState = connectionState;
        if (connectionState.get() == ConnectionState.DISCONNECTED){
            connectionState.disconnectCausedByError();
        }
        sendBroadcast(new Intent(AppConstants.DEVICE_STATUS_CHANGE).setPackage(getPackageName()));
    }

    /**
     * Start the capture client
     */
    public void startService() {
        AppKey myAppKey = new AppKey("YOUR_APP_KEY_SIGNATURE",
                "YOUR_APP_ID",
                "YOUR_DEVELOPER_ID");
        // The client is built only once, with logging off; later calls keep the existing client.
        if (mClient == null) {
            mClient = Capture.builder(getApplicationContext())
                    .appKey(myAppKey)
                    .enableLogging(false)
                    .build();
        }
    }

    /**
     * Connect to the capture service
     */
    public void connectScanner() {
        // startService must run before setListener so that mClient exists. A connection is only
        // attempted while Bluetooth is on; otherwise the client just keeps this listener.
        startService();
        mClient.setListener(this);
        if (checkBluetoothEnabled()) {
            mClient.connect(this);
        }
    }

    /**
     * Open device
     */
    public void openDevice() {
        // Opens the known device again, but only while the client is connected.
        if (mClient != null && mDeviceClient != null) {
            if (mClient.isConnected()){
                mClient.open(mDeviceClient);
            }
        }
    }


    /**
     * Close the client
     */
    public void closeClient() {
        // Closes the device before disconnecting the client. Both fields stay set, so
        // connectScanner can reuse the client.
        if (mClient != null && mDeviceClient != null) {
            mClient.close(mDeviceClient);
        }
        if (mClient != null) {
            mClient.disconnect();
        }
    }

    /**
     * Check Bluetooth Enabled or not
     *
     * @return true if bluetooth is enabled, else returns false
     */
    public static boolean checkBluetoothEnabled() {
        // A null adapter, as on a device without Bluetooth, counts as disabled.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null) {
            return bluetoothAdapter.isEnabled();
        }
        return false;
    }

    /**
     * check for package is installed or not
     *
     * @param packageName package name
     * @return true if package is installed and enabled, else return false
     */
    private boolean appInstalledOrNot(String packageName) {
        // Returns true only when the package exists and is enabled; a missing package logs the
        // exception and returns false.
        PackageManager pm = getPackageManager();
        boolean app_installed;
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            app_installed = pm.getApplicationInfo(packageName, 0).enabled;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            app_installed = false;
        }
        return app_installed;
    }

    /**
     * Shows one button state at a time. Bluetooth off shows the Bluetooth button. Bluetooth on
     * without the companion app, or with it but no live connection, shows the error button. A live
     * connection shows the scan button, opaque with the battery level once the device state is at
     * least 3 and half transparent otherwise.
     */
    private void setScannerView(){
        if (mCandidateView!= null){
            if (!checkBluetoothEnabled()) {
                bluetoothButton.setVisibility(View.VISIBLE);
                errorButton.setVisibility(View.GONE);
                scanButton.setVisibility(View.GONE);
            }
            else if (checkBluetoothEnabled() && !(appInstalledOrNot("com.belvomex.companion"))){
                bluetoothButton.setVisibility(View.GONE);
                errorButton.setVisibility(View.VISIBLE);
                scanButton.setVisibility(View.GONE);
            }
            else if (checkBluetoothEnabled() && appInstalledOrNot("com.belvomex.companion")){
                if (mConnectionState != null && mConnectionState.isConnected()){
                    bluetoothButton.setVisibility(View.GONE);
                    errorButton.setVisibility(View.GONE);
                    scanButton.setVisibility(View.VISIBLE);
                    changeScanButton(false);
                    if (mDeviceClient != null && mDeviceClient.getConnectionState() >= 3) {
                        bluetoothButton.setVisibility(View.GONE);
                        errorButton.setVisibility(View.GONE);
                        scanButton.setVisibility(View.VISIBLE);
                        changeScanButton(true);
                        setBatteryLevel(batteryLevel);
                    }else{
                        bluetoothButton.setVisibility(View.GONE);
                        errorButton.setVisibility(View.GONE);
                        scanButton.setVisibility(View.VISIBLE);
                        changeScanButton(false);
                    }
                }else{
                    bluetoothButton.setVisibility(View.GONE);
                    errorButton.setVisibility(View.VISIBLE);
                    scanButton.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Change Scan button transparency with respect to there connectivity
     * if connected the scan button is enabled, else disabled
     *
     * @param status to change the image transparency
     */
    public void changeScanButton(boolean status) {
        // Connected means full opacity (alpha 1); otherwise alpha 0.5.
        if (scanButton != null) {
            if (status)
                scanButton.setAlpha(1f);
            else
                scanButton.setAlpha(0.5f);
        }
    }

    /**
     * Handles scanner commands posted on EventBus: close, open or start the client, or answer a
     * status query. The query reconnects when the client or device is missing or the device is
     * below state 3; otherwise it answers with a DeviceEvent.
     */
    @Subscribe
    public void onEventMainThread(ScannerEvent scannerEvent){
        switch (scannerEvent.getScannerCommand()){
            case AppConstants.COMMAND_CLOSE_CLIENT:
                closeClient();
                break;
            case AppConstants.COMMAND_OPEN_CLIENT:
                openDevice();
                break;
            case AppConstants.COMMAND_START_CLIENT:
                connectScanner();
                break;
            case AppConstants.DEVICE_STATUS:

                if (mClient == null || mDeviceClient == null || mDeviceClient.getConnectionState() < 3) {
                    connectScanner();
                }else if (mDeviceClient != null && mDeviceClient.getConnectionState() >= 3){
                    EventBus.getDefault().post(new DeviceEvent(3));
                }
                break;
        }
    }

    /**
     * A packed value is split into three bytes and scaled. With min 100 in the top byte, max 0 in
     * the next and val 50 in the third, the level is 50 * 100 / (100 - 0) = 50. Values up to 100
     * are stored as given. The broadcast then redraws the scan button with the new level.
     */
    @Override
    public void onBatteryLevelChanged(int batteryLevel) {
        // Values above 100 pack the levels into separate bytes
        if ( batteryLevel > 100) {
            int min, max, val;
            min = (batteryLevel >>> 24) & 0xFF;
            max = (batteryLevel >>> 16) & 0xFF;
            val = (batteryLevel >>>  8) & 0xFF;
            batteryLevel = ((val * 100) / (min - max));
        }
        this.batteryLevel = batteryLevel;
        sendBroadcast(new Intent(AppConstants.DEVICE_STATUS_CHANGE).setPackage(getPackageName()));
    }

    /**
     * setImageLevel hands the level to the scan button's drawable; this needs the candidate view
     * to exist.
     */
    public void setBatteryLevel(int level){
        scanButton.setImageLevel(level);
    }
}
