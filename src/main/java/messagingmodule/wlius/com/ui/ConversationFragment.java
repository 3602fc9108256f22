/*
 * Shows one driver's message thread from the local database in a RecyclerView and lets the user
 * add text, camera photo, gallery image and file messages to it. Each send writes a MessageData
 * row through DatabaseHandler, reloads the whole list into the shared messages field that the
 * inner adapter reads, scrolls to the end and broadcasts ACTION_SEND_NOW. While the fragment is
 * resumed, broadcasts for arrived and uploaded messages trigger reloads. lastCreateAt and
 * lastReadTime track read progress, which drives read receipts and the check-mark icons. Camera,
 * gallery and file results come back through launchers registered in onCreate, and picked media is
 * copied into app-owned files before it is stored. File rows can later be copied or downloaded
 * into the public Downloads folder.
 */
package messagingmodule.wlius.com.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import messagingmodule.wlius.com.R;
import messagingmodule.wlius.com.Utils.DataTypeIds;
import messagingmodule.wlius.com.Utils.HttpClient;
import messagingmodule.wlius.com.Utils.LinearLayoutThatDetectsSoftKeyboard;
import messagingmodule.wlius.com.Utils.PreferenceUtil;
import messagingmodule.wlius.com.Utils.Utils;
import messagingmodule.wlius.com.WliMessagingApplication;
import messagingmodule.wlius.com.db.DatabaseHandler;
import messagingmodule.wlius.com.model.MessageData;
import messagingmodule.wlius.com.webservice.MsgDataClient;

/**
 * Needs an Activity host, because onAttach casts the context. It also receives keyboard show and
 * hide callbacks from the layout's LinearLayoutThatDetectsSoftKeyboard, which onCreateView
 * registers.
 */
public class ConversationFragment extends Fragment implements View.OnClickListener, LinearLayoutThatDetectsSoftKeyboard.Listener {

    /**
     * Current thread as loaded from DatabaseHandler. Every reload replaces the list object rather
     * than changing it. The code treats the last element as the newest message: it scrolls to
     * size-1 and stores that element's CreateTime as the read time. The adapter reads this field
     * directly, so replacing it and calling notifyDataSetChanged is enough to redraw.
     */
    List<MessageData> messages;

    EditText editTextMessage;
    ImageButton btnSendText, btnSendImage, btnSendFile;
    ImageButton btnReload;

    DatabaseHandler databaseHandler;

    /**
     * Set from PreferenceUtil in every onResume, which overwrites any value passed to setDriverId.
     * It scopes every database query, new message and read receipt in this fragment.
     */
    private String driverId;

    private ActivityResultLauncher<Intent> cameraLauncher;
    private ActivityResultLauncher<String> cameraPermissionLauncher;
    /**
     * Content URI of the image being sent. It is set before the camera launches so the camera
     * writes there, replaced by the copy in the gallery path, and kept across recreation through
     * onSaveInstanceState.
     */
    private Uri imageUri;

    // file
    private ActivityResultLauncher<Intent> pickFileLauncher;
    private ActivityResultLauncher<String> imagePickerLauncher;


    public ConversationFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The camera result may reach a fragment recreated while the camera was open.
        if (savedInstanceState != null) {
            imageUri = savedInstanceState.getParcelable("imageUri");
        }

        // Shared database handle from the application object; every load, count and insert here
        // goes through it. The launchers below are registered during onCreate because the Activity
        // Result API only allows registration before the fragment reaches STARTED.
        databaseHandler = WliMessagingApplication.getApp().getDatabaseHandler();

        // Register the permission launcher
        cameraPermissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                isGranted -> {
                    // On grant the capture goes on exactly as if the permission had already been
                    // held. On denial only a toast appears, guarded by isAdded because the answer
                    // can arrive after the fragment has detached.
                    if (isGranted) {
                        openCamera();
                    } else {
                        // Permission denied, show a message
                        if (isAdded()) {
                            Toast.makeText(getActivity(), "Permission denied", Toast.LENGTH_SHORT).show();
                        }
                    }
                });

        // Register the gallery picker
        imagePickerLauncher = registerForActivityResult(
                new ActivityResultContracts.GetContent(),
                uri -> {
                    // GetContent returns null when the user backs out of the gallery, and then
                    // nothing happens.
                    if (uri != null) {
                        if (isAdded()) {
                            Activity activity = getActivity();
                            if (activity != null) {
                                try {
                                    // Create a new file to which the URI will be copied
                                    File destinationFile = createImageFile();
                                    // The picked image is copied into an app-owned file behind a
                                    // FileProvider URI, so handleCapturedImage later rewrites this
                                    // copy rather than the picked original.
                                    Uri destinationUri = FileProvider.getUriForFile(
                                            activity,
                                            activity.getApplicationContext().getPackageName() + ".fileprovider",
                                            destinationFile
                                    );

                                    // Copies in 1 KB chunks until read returns -1.
                                    // Try-with-resources closes both streams even when a read or
                                    // write fails, and that failure ends in the toast below.
                                    try (InputStream inputStream = activity.getContentResolver().openInputStream(uri);
                                         OutputStream outputStream = new FileOutputStream(destinationFile)) {
                                        byte[] buffer = new byte[1024];
                                        int length;
                                        while ((length = inputStream.read(buffer)) != -1) {
                                            outputStream.write(buffer, 0, length);
                                        }
                                    }

                                    // imageUri is replaced only after the copy has finished, so a
                                    // failed copy leaves the previous value in place.
                                    imageUri = destinationUri; // Update the imageUri
                                    handleImage(imageUri);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    Toast.makeText(activity, "Failed to process image", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    }
                });

        pickFileLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // Any result other than RESULT_OK, such as the user cancelling, is ignored.
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Uri fileUri = result.getData().getData();
                        if (fileUri != null) {
                            // The extension comes from the MIME type. When the type is unknown or
                            // has no mapped extension, the pick is dropped without any message.
                            String fileExtension = getFileExtension(fileUri);
                            if (fileExtension != null) {
                                Activity activity = getActivity();
                                if (activity != null) {
                                    try {
                                        // Create a new file with the determined extension
                                        File destinationFile = createFile(fileExtension);
                                        // The picked file is copied into the cache directory under
                                        // a FILE_ timestamp name. The stored message records this
                                        // FileProvider URI, not the picker's URI.
                                        Uri destinationUri = FileProvider.getUriForFile(
                                                activity,
                                                activity.getApplicationContext().getPackageName() + ".fileprovider",
                                                destinationFile
                                        );

                                        try (InputStream inputStream = activity.getContentResolver().openInputStream(fileUri);
                                             OutputStream outputStream = new FileOutputStream(destinationFile)) {
                                            byte[] buffer = new byte[1024];
                                            int length;
                                            while ((length = inputStream.read(buffer)) != -1) {
                                                outputStream.write(buffer, 0, length);
                                            }
                                        }

                                        // The size limit is checked on the copy, so the whole file
                                        // has already been copied by the time it is rejected.
                                        handleFile(destinationUri);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        Toast.makeText(activity, "Failed to process file", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        }
                    }
                });

        cameraLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        // The camera wrote its output to the imageUri set in openCamera, or
                        // restored in onCreate after recreation. handleImage then shrinks,
                        // possibly rotates and stores it.
                        handleImage(imageUri);
                    }
                }
        );
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // imageUri may still be null if no image was taken; onCreate then reads back null.
        outState.putParcelable("imageUri", imageUri);
    }

    /**
     * Copies a content URI into the public Downloads folder under fileName and reports each
     * outcome with a toast. The containment check rejects names that resolve outside the folder,
     * and an existing file of the same name is overwritten.
     */
    public void copyFileToDownloads(Uri fileUri, String fileName) {
        ContentResolver contentResolver = baseActivity.getContentResolver();
        try (InputStream inputStream = contentResolver.openInputStream(fileUri)) {
            if (inputStream != null) {
                // Copy the file to the Downloads folder
                File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                File outFile = new File(downloadsDir, fileName);
                if (!downloadsDir.exists()) {
                    downloadsDir.mkdirs();
                }
                // Runs before any bytes are written. A name such as ../x canonicalizes to a path
                // beside Downloads, so it produces the error toast and no file is created.
                if (!isInsideDirectory(downloadsDir, outFile)) {
                    Toast.makeText(baseActivity, "Error copying file.", Toast.LENGTH_SHORT).show();
                    return;
                }

                try (OutputStream outputStream = new FileOutputStream(outFile)) {
                    byte[] buffer = new byte[1024];
                    int len;
                    while ((len = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, len);
                    }
                    Toast.makeText(baseActivity, "File copied to Downloads folder.", Toast.LENGTH_SHORT).show();
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(baseActivity, "Error copying file.", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(baseActivity, "Failed to open input stream.", Toast.LENGTH_SHORT).show();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(baseActivity, "File not found.", Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            // An IOException that escapes the inner handler, such as one from closing the input
            // stream, is rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    /**
     * Fetches fileUrl through HttpClient.getBytes and writes the whole byte array to
     * Downloads/fileName in a single write. onComplete runs first on every outcome, so the
     * caller's spinner resets whether or not the download succeeded. Toasts go through
     * runOnUiThread so they reach the main thread whatever thread the callback runs on.
     */
    public void downloadFile(String fileUrl, String fileName, Runnable onComplete) {
        HttpClient.getBytes(fileUrl, (success, data, error) -> {
            onComplete.run(); // Hide the progress indicator

            if (success) {
                File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                File outFile = new File(downloadsDir, fileName); // Set file path
                // Same containment check as copyFileToDownloads, applied to the name taken from
                // the URL's last path segment.
                if (!isInsideDirectory(downloadsDir, outFile)) {
                    baseActivity.runOnUiThread(() -> Toast.makeText(baseActivity.getApplicationContext(), "Download failed", Toast.LENGTH_SHORT).show());
                    return;
                }

                try (FileOutputStream outputStream = new FileOutputStream(outFile)) {
                    outputStream.write(data);
                    // Notify the user
                    baseActivity.runOnUiThread(() -> Toast.makeText(baseActivity.getApplicationContext(), "File downloaded to Downloads folder", Toast.LENGTH_SHORT).show());
                } catch (IOException e) {
                    e.printStackTrace();
                    // Handle error
                    baseActivity.runOnUiThread(() -> Toast.makeText(baseActivity.getApplicationContext(), "Download failed", Toast.LENGTH_SHORT).show());
                }
            } else {
                // Handle error
                baseActivity.runOnUiThread(() -> Toast.makeText(baseActivity.getApplicationContext(), "Download failed", Toast.LENGTH_SHORT).show());
            }
        });
    }

    /**
     * Compares canonical paths, which resolve . and .. segments and symbolic links. The separator
     * is appended so that a sibling like /a/Download2/f does not count as inside /a/Download. For
     * /a/Download and the name ../f, the file canonicalizes to /a/f and the method returns false.
     * Any IOException also yields false.
     */
    private static boolean isInsideDirectory(File dir, File file) {
        try {
            String dirPath = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(dirPath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 100 × 1024 × 1024 = 104,857,600 bytes; the product fits in an int before it is widened to
     * long.
     */
    private static final long MAX_FILE_SIZE = 100 * 1024 * 1024; // 100 MB

    /**
     * Reads OpenableColumns.SIZE from the provider's first row and accepts sizes up to and
     * including MAX_FILE_SIZE. A null cursor, an empty result, a missing SIZE column and any
     * exception all count as invalid, so a file whose size cannot be read is never stored.
     */
    private boolean isFileSizeValid(Uri uri) {
        try {
            Cursor cursor = baseActivity.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                        if (sizeIndex != -1) {
                            long fileSize = cursor.getLong(sizeIndex);
                            return fileSize <= MAX_FILE_SIZE;
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false; // Return false if the file size cannot be determined
    }

    /**
     * Maps the provider's MIME type to an extension through MimeTypeMap, for example
     * application/pdf to pdf. Returns null when the provider reports no type or the type has no
     * known extension.
     */
    private String getFileExtension(Uri uri) {
        String mimeType = getActivity().getContentResolver().getType(uri);
        return mimeType != null ? MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType) : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.msg_activity_conversation, container, false);

        getActivity().setTitle("Messages");

        // initViews has to run here, before onResume, because loadData uses recyclerView and
        // btnReload.
        initViews(view);

        LinearLayoutThatDetectsSoftKeyboard layoutThatDetectsSoftKeyboard = view.findViewById(R.id.main_layout);
        // Delivers onSoftKeyboardShown, so the list can stay on the newest message when the
        // keyboard opens.
        layoutThatDetectsSoftKeyboard.setListener(this);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // driverId is refreshed before loadData because every query in it is scoped to this id.
        driverId = PreferenceUtil.getDriverId();

        // The initial load builds a fresh adapter on each resume, so messages that arrived while
        // paused appear without the reload button.
        loadData(true);

        // The flag-taking overload with Context.RECEIVER_EXPORTED is used from API 33 (TIRAMISU);
        // older versions use the two-argument form. Registration here is paired with
        // unregistration in onPause, so broadcast-driven reloads only happen while the fragment is
        // resumed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            baseActivity.registerReceiver(refreshReceiver, new IntentFilter(WliMessagingApplication.ACTION_MESSAGE_ARRIVED), Context.RECEIVER_EXPORTED);
            baseActivity.registerReceiver(messageUploadReceiver, new IntentFilter(WliMessagingApplication.ACTION_MESSAGE_UPLOADED), Context.RECEIVER_EXPORTED);
        } else {
            baseActivity.registerReceiver(refreshReceiver, new IntentFilter(WliMessagingApplication.ACTION_MESSAGE_ARRIVED));
            baseActivity.registerReceiver(messageUploadReceiver, new IntentFilter(WliMessagingApplication.ACTION_MESSAGE_UPLOADED));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        baseActivity.unregisterReceiver(refreshReceiver);
        baseActivity.unregisterReceiver(messageUploadReceiver);
    }

    Activity baseActivity;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // Used for receiver registration, broadcasts and toasts. The cast throws
        // ClassCastException if the host context is not an Activity.
        baseActivity = (Activity) context;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            baseActivity.unregisterReceiver(refreshReceiver);
            baseActivity.unregisterReceiver(messageUploadReceiver);
        }
        catch (Exception ex) {
            // Receivers may already be unregistered in onPause
        }
    }

    /**
     * Runs a non-initial load on each arrival broadcast. That load refreshes the list when the
     * user is at the bottom and otherwise only reveals the reload button.
     */
    BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadData(false);
        }
    };

    /**
     * True when the list cannot scroll further down, as last measured by the scroll listener in
     * initViews. It decides whether new messages are shown at once and whether opening the
     * keyboard scrolls the list.
     */
    boolean isBottomReached;

    /**
     * Advances lastCreateAt to the largest CreateTime in the list, across both directions. Only
     * when that value grows does it scroll to the end and send one read receipt with that time.
     * For example, with lastCreateAt 1000 and messages at 900 and 1200, it becomes 1200 and a
     * receipt goes out; a second call on the same list sends nothing.
     */
    void sendAsRead(){
        long oldLastCreate = lastCreateAt;

        for(MessageData m : messages){
            if(m.CreateTime> lastCreateAt){
                lastCreateAt = m.CreateTime;
            }
        }

        if(lastCreateAt>oldLastCreate){
            recyclerView.scrollToPosition(messages.size()-1);

            // The receipt result is ignored. Because lastCreateAt has already advanced, a later
            // call sends another receipt only once a newer message arrives.
            MsgDataClient.sendReadReceipt(driverId, lastCreateAt, (ok, data) -> {});
        }
    }

    /**
     * An initial load replaces the list and the adapter. Later loads either refresh in place when
     * the user is at the bottom, or compare the database count with the loaded size and reveal
     * btnReload when more rows exist. Every path then reloads lastReadTime, runs sendAsRead and
     * broadcasts ACTION_MESSAGE_READ.
     */
    private void loadData(boolean initialLoad){
        if(initialLoad){
            messages = databaseHandler.getMessages(PreferenceUtil.getGroupId(), driverId);

            //UPDATE READ TIMER
            if(messages.size()>0){
                // The stored read time is the newest loaded message's CreateTime, keyed by the
                // group-driver id.
                PreferenceUtil.setLastReadMessageTime(PreferenceUtil.getGroupDriverId(driverId), messages.get(messages.size()-1).CreateTime);
            }

            conversationAdapter = new ConversationAdapter(messages);
            recyclerView.setAdapter(conversationAdapter);

            recyclerView.scrollToPosition(messages.size()-1);
        }
        else {
            if (isBottomReached) {

                messages = databaseHandler.getMessages(PreferenceUtil.getGroupId(), driverId);

                if(messages.size()>0){
                    PreferenceUtil.setLastReadMessageTime(PreferenceUtil.getGroupDriverId(driverId), messages.get(messages.size()-1).CreateTime);
                }

                conversationAdapter.notifyDataSetChanged();

                recyclerView.scrollToPosition(messages.size() - 1);
            } else {
                // When the user is scrolled up, the list is left as it is so the view does not
                // jump. For example, 40 rows in the database against 38 loaded shows the reload
                // button.
                int countTotal = (int) databaseHandler.getCountMessages(PreferenceUtil.getGroupId(), driverId);

                if (countTotal > messages.size()) {

                    btnReload.setVisibility(View.VISIBLE);
                }
            }
        }

        // Read after the possible update above, so the adapter's double-check icons use the value
        // just stored.
        lastReadTime = PreferenceUtil.getLastReadMessageTime(PreferenceUtil.getGroupDriverId(driverId));

        sendAsRead();
        baseActivity.sendBroadcast(new Intent(WliMessagingApplication.ACTION_MESSAGE_READ));
    }

    /**
     * High-water mark of the CreateTime already acknowledged by sendAsRead. It starts at 0 and
     * lives only as long as the fragment instance, so a new instance sends a receipt on its first
     * load whenever any message has a positive CreateTime.
     */
    long lastCreateAt = 0;

    BroadcastReceiver messageUploadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Reloads so that rows whose IsSynced changed redraw their check icon. Unlike the
            // other reloads, it does not scroll.
            messages = databaseHandler.getMessages(PreferenceUtil.getGroupId(), driverId);

            conversationAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Previous keyboard state, kept so that onSoftKeyboardShown reacts only to the change from
     * hidden to shown.
     */
    boolean lastKeyboardShown;

    InteractiveRecyclerView recyclerView;
    ConversationAdapter conversationAdapter;
    /**
     * Adapter position of the row bound most recently, written by onBindViewHolder.
     */
    int currentPosition;

    void initViews(View view) {
        editTextMessage = view.findViewById(R.id.editTextTextMessage);

        btnSendText = view.findViewById(R.id.btn_send_text_message);
        btnSendImage = view.findViewById(R.id.btn_send_image_message);
        btnSendFile = view.findViewById(R.id.btn_send_file_message);
        btnReload = view.findViewById(R.id.btnReload);

        // Starts disabled; the TextWatcher below enables it whenever the field holds at least one
        // character.
        btnSendText.setEnabled(false);

        btnSendText.setOnClickListener(this);
        btnSendImage.setOnClickListener(this);
        btnSendFile.setOnClickListener(this);

        recyclerView = view.findViewById(R.id.list_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(baseActivity));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // canScrollVertically(1) is false once the last row is fully in view.
                isBottomReached = !recyclerView.canScrollVertically(1); // 1 indicates downward direction

                if (isBottomReached) {
                    // After 100 ms, compares the database count with the loaded list. When more
                    // rows exist, the list is reloaded, scrolled to the end and the reload button
                    // hidden. This lets reaching the bottom pick up messages that arrived while
                    // the user was scrolled up.
                    recyclerView.postDelayed(new Runnable() {
                        public void run() {
                            long countTotal = databaseHandler.getCountMessages(PreferenceUtil.getGroupId(), driverId);
                            if (countTotal > messages.size()) {
                                messages = databaseHandler.getMessages(PreferenceUtil.getGroupId(), driverId);
                                conversationAdapter.notifyDataSetChanged();
                                recyclerView.scrollToPosition(messages.size() - 1);

                                btnReload.setVisibility(View.GONE);
                            }
                        }
                    }, 100);
                }
            }
        });

        editTextMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Enables send for any non-empty text; onClick checks again with
                // Utils.isNullOrEmpty before storing the message.
                btnSendText.setEnabled(charSequence.length() > 0);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Hidden at start; loadData reveals it when the database holds more rows than the list
        // shows.
        btnReload.setVisibility(View.GONE);
        btnReload.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Dispatches by view id across the three send buttons and btnReload, all of which
        // initViews wires to this listener.
        if (view.getId() == R.id.btn_send_text_message) {

            if (!Utils.isNullOrEmpty(editTextMessage.getText().toString())) {
                MessageData messageData = new MessageData(
                        PreferenceUtil.getGroupId(),
                        driverId,
                        DataTypeIds.TEXT,
                        editTextMessage.getText().toString(),
                        System.currentTimeMillis(),
                        1
                );

                // The message is stored locally and the list reloaded from the database, then
                // ACTION_SEND_NOW is broadcast. handleImage and handleFile repeat the same store,
                // reload, scroll and broadcast sequence.
                databaseHandler.AddMessage(messageData);

                messages = databaseHandler.getMessages(PreferenceUtil.getGroupId(), driverId);
                conversationAdapter.notifyDataSetChanged();

                recyclerView.scrollToPosition(messages.size() - 1);

                // Clearing the field fires the TextWatcher, which disables the send button again.
                editTextMessage.setText("");

                baseActivity.sendBroadcast(new Intent(WliMessagingApplication.ACTION_SEND_NOW));
            }

        } else if (view.getId() == R.id.btn_send_image_message) {
            if (isAdded()) {
                // Show a dialog to choose between camera and gallery
                String[] options = {"Take Photo", "Choose from Gallery"};
                new AlertDialog.Builder(getActivity())
                        .setTitle("Select Image")
                        .setItems(options, (dialog, which) -> {
                            // which is the index into options: 0 opens the camera after a
                            // permission check, and 1 opens the gallery.
                            if (which == 0) {
                                // Open camera
                                openCameraWithPermissionCheck();
                            } else {
                                // Open gallery
                                openGallery();
                            }
                        })
                        .show();
            }
        } else if (view.getId() == R.id.btn_send_file_message) {
            selectFile();
        } else if (view.getId() == R.id.btnReload) {
            // Hides the button and shows the full thread from the database, scrolled to the newest
            // row.
            btnReload.setVisibility(View.GONE);

            messages = databaseHandler.getMessages(PreferenceUtil.getGroupId(), driverId);
            conversationAdapter.notifyDataSetChanged();

            recyclerView.scrollToPosition(messages.size() - 1);
        }
    }

    public void selectFile() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");  // Allow all types of files
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        String[] mimeTypes = {
                "application/pdf", // PDF
                "video/mp4", "video/x-matroska", "video/avi", "video/quicktime", "video/x-ms-wmv", // Video
                "image/jpeg", "image/png", "image/gif", "image/bmp", "image/webp", // Image
                "audio/mpeg", "audio/x-wav", "audio/aac", "audio/flac", // Audio
                "application/vnd.openxmlformats-officedocument.wordprocessingml.document", // DOCX
                "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", // XLSX
                "application/vnd.openxmlformats-officedocument.presentationml.presentation", // PPTX
                "text/plain", "text/csv", "application/xml", "application/json", "text/html", "text/x-log", // Text
                "application/zip", "application/x-rar-compressed", "application/x-7z-compressed", "application/x-tar", "application/gzip" // Archives
        };
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        pickFileLauncher.launch(intent);
    }

    private void openCameraWithPermissionCheck() {
        // requireContext below throws when the fragment is not attached, so the call is dropped
        // instead.
        if (!isAdded()) return;

        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        } else {
            // Permission not granted yet, request it
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA);
        }
    }

    /**
     * Does nothing when no app can handle ACTION_IMAGE_CAPTURE or when the target file cannot be
     * created. Otherwise imageUri is set before launching, because the camera writes its full-size
     * output to EXTRA_OUTPUT and cameraLauncher reads imageUri when it returns.
     */
    private void openCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Ensure there's a camera activity to handle the intent
        if (!getActivity().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty()) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                ex.printStackTrace();
            }

            // Continue only if the File was successfully created
            if (photoFile != null) {
                imageUri = FileProvider.getUriForFile(getActivity(),
                        getActivity().getApplicationContext().getPackageName() + ".fileprovider",
                        photoFile);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                cameraLauncher.launch(intent);
            }
        }
    }

    /**
     * Creates an empty file in the app's external Pictures directory. Its name is JPEG_, then the
     * yyyyMMdd_HHmmss time, an underscore, random digits from createTempFile and .jpg. The random
     * part keeps two images taken within the same second apart.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        return File.createTempFile(imageFileName, ".jpg", storageDir);
    }

    /**
     * Same naming scheme as createImageFile, with a FILE_ prefix, the given extension (pdf gives
     * .pdf) and the app cache directory.
     */
    private File createFile(String fileExtension) throws IOException {
        // Create a unique file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String fileName = "FILE_" + timeStamp + "_";
        File storageDir = getActivity().getCacheDir();
        return File.createTempFile(fileName, "." + fileExtension, storageDir);
    }

    private void openGallery() {
        imagePickerLauncher.launch("image/*");
    }

    /**
     * Rejects oversized or unmeasurable files with a toast. Otherwise it stores a FILE message
     * whose data is the FileProvider URI string, reloads, scrolls to the end and broadcasts
     * ACTION_SEND_NOW.
     */
    private void handleFile(Uri fileUri) {
        if (!isFileSizeValid(fileUri)) {
            Toast.makeText(getActivity(), "File size exceeds the limit", Toast.LENGTH_LONG).show();
            return;
        }

        // Save file information to DB
        MessageData messageData = new MessageData(
                PreferenceUtil.getGroupId(),
                driverId,
                DataTypeIds.FILE,
                fileUri.toString(),
                System.currentTimeMillis(),
                1
        );

        databaseHandler.AddMessage(messageData);
        messages = databaseHandler.getMessages(PreferenceUtil.getGroupId(), driverId);
        conversationAdapter.notifyDataSetChanged();
        recyclerView.scrollToPosition(messages.size() - 1);

        baseActivity.sendBroadcast(new Intent(WliMessagingApplication.ACTION_SEND_NOW));
    }

    /**
     * The size check applies to the image before handleCapturedImage shrinks and rewrites it in
     * place. The stored message keeps the URI string, which the adapter later passes to Glide.
     */
    private void handleImage(Uri imageUri) {
        if (!isFileSizeValid(imageUri)) {
            Toast.makeText(getActivity(), "File size exceeds the limit", Toast.LENGTH_LONG).show();
            return;
        }

        handleCapturedImage(imageUri);

        // Save image information to DB
        MessageData messageData = new MessageData(
                PreferenceUtil.getGroupId(),
                driverId,
                DataTypeIds.IMAGE,
                imageUri.toString(),
                System.currentTimeMillis(),
                1
        );

        databaseHandler.AddMessage(messageData);
        messages = databaseHandler.getMessages(PreferenceUtil.getGroupId(), driverId);
        conversationAdapter.notifyDataSetChanged();
        recyclerView.scrollToPosition(messages.size() - 1);

        baseActivity.sendBroadcast(new Intent(WliMessagingApplication.ACTION_SEND_NOW));
    }

    /**
     * Decodes the image, halves both dimensions with filtering, and writes the result back over
     * the same URI as a JPEG at quality 85. A 4000×3000 image becomes 2000×1500; its ratio of 1.33
     * lies strictly between 1 and 2, so it is rotated 90 degrees to 1500×2000. A 3000×4000
     * portrait (ratio 0.75) is not rotated, and neither is a 4000×1800 panorama (2000×900 after
     * halving, ratio 2.22). IOExceptions are only logged, and handleImage still stores the
     * message.
     */
    private void handleCapturedImage(Uri imageUri) {
        try {
            Bitmap bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), imageUri);

            // Scale the bitmap down to half its size
            int targetWidth = bitmap.getWidth() / 2;
            int targetHeight = bitmap.getHeight() / 2;
            bitmap = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true);

            // Get the aspect ratio of the bitmap
            double ratio = (double) targetWidth / targetHeight;

            // Rotate the image if it is in landscape mode
            if (ratio > 1 && ratio < 2) {
                Matrix matrix = new Matrix();
                matrix.postRotate(90);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }

            // Save the bitmap to the file
            OutputStream os = getActivity().getContentResolver().openOutputStream(imageUri);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, os);
            os.flush();
            os.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Any value set here is replaced by PreferenceUtil.getDriverId in the next onResume.
     */
    public void setDriverId(String driverId) {
        this.driverId = driverId;
    }

    /**
     * Last-read CreateTime loaded in loadData. setItem shows a double check on synced outgoing
     * messages created at or before it.
     */
    long lastReadTime;

    /**
     * getItemCount, getItemViewType and onBindViewHolder read the fragment's messages field.
     * Reassigning that field and calling notifyDataSetChanged therefore updates the list.
     */
    class ConversationAdapter extends RecyclerView.Adapter<ConversationAdapter.ViewHolder> {

        List<MessageData> mValues;

        public class ViewHolder extends RecyclerView.ViewHolder {
            public MessageData message;

            public final View mView;
            public final TextView mTextViewMessage;
            public final TextView mTextViewCreateAt;
            public final ImageView mImageViewImage;
            public final ImageView mImageSync;
            public final View mLinerLayoutFile;
            public final TextView mTextViewFileName;
            public final ImageButton mButtonOpenFile;

            public ViewHolder(View view) {
                super(view);
                mView = view;

                mTextViewMessage = view.findViewById(R.id.textViewMessage);
                mImageViewImage = view.findViewById(R.id.imageViewImage);
                mTextViewCreateAt = view.findViewById(R.id.textViewCreateAt);
                mImageSync = view.findViewById(R.id.imageViewSynced);
                mLinerLayoutFile = view.findViewById(R.id.lineViewFile);
                mTextViewFileName = view.findViewById(R.id.textViewFileName);
                mButtonOpenFile = view.findViewById(R.id.imageButtonOpenFile);
            }

            /**
             * Holders are recycled, so every bind first hides the text, image and file views and
             * then shows the one that matches DataTypeId. Click listeners are likewise set again
             * on each bind.
             */
            public void setItem(MessageData item){
                this.message = item;

                Date date = new Date(item.CreateTime);
                mTextViewCreateAt.setText(dateTimeFormater.format(date));

                mTextViewMessage.setVisibility(View.GONE);
                mImageViewImage.setVisibility(View.GONE);
                mLinerLayoutFile.setVisibility(View.GONE);

                // The adapter draws TEXT as text, IMAGE as an image and FILE as a file. The
                // messages built in onClick, handleImage and handleFile use those same types.
                if(item.DataTypeId==DataTypeIds.TEXT){
                    mTextViewMessage.setVisibility(View.VISIBLE);
                    mTextViewMessage.setText(item.Data);
                }
                else if(item.DataTypeId==DataTypeIds.IMAGE){
                    mImageViewImage.setVisibility(View.VISIBLE);

                    // Glide loads item.Data, which holds a URI or URL string. Tapping the image
                    // opens FullscreenImageActivity with the same string as IMAGE_URL.
                    Glide.with(getActivity())
                            .load(item.Data)
                            .into(mImageViewImage);

                    mImageViewImage.setOnClickListener(v -> {
                        Intent intent = new Intent(getActivity(), FullscreenImageActivity.class);
                        // Pass the image URL to the activity
                        intent.putExtra("IMAGE_URL", item.Data);
                        startActivity(intent);
                    });
                }
                else if(item.DataTypeId==DataTypeIds.FILE){
                    mButtonOpenFile.setImageResource(R.drawable.baseline_download_24);
                    mLinerLayoutFile.setVisibility(View.VISIBLE);

                    Uri uri = Uri.parse(item.Data);
                    // The shown name is the URI's last path segment, and it is also the name used
                    // when saving to Downloads.
                    String fileName = uri.getLastPathSegment();
                    mTextViewFileName.setText(fileName);

                    mButtonOpenFile.setOnClickListener(v -> {
                        // The button shows the spinner while work runs. Content URIs are copied
                        // synchronously, so the icon is reset straight after the copy. Other URIs
                        // are downloaded, and the icon is reset in downloadFile's completion
                        // callback on the UI thread.
                        mButtonOpenFile.setImageResource(R.drawable.spinner_animation);

                        // Check if the URI is a content URI or a remote URL
                        if (uri.getScheme().equals("content")) {
                            // Copy the file to the Downloads folder
                            copyFileToDownloads(uri, fileName);
                            mButtonOpenFile.setImageResource(R.drawable.baseline_download_24);
                        } else {
                            // Start the download process if the file is not a content URI
                            downloadFile(item.Data, fileName, () -> {
                                // Reset the button when the task is complete
                                getActivity().runOnUiThread(() -> {
                                    mButtonOpenFile.setImageResource(R.drawable.baseline_download_24);
                                });
                            });
                        }
                    });
                }

                // The null check covers a row layout without the imageViewSynced view. Only
                // Direction 1 rows get an icon: a white check when not synced, a single green
                // check when synced but newer than lastReadTime, and a double green check when
                // synced and at or before it. For example, with lastReadTime 5000, CreateTime 4000
                // gets a double check and 6000 a single one.
                if (mImageSync != null) {
                    if(item.Direction==1) {

                        if (item.IsSynced) {
                            if (item.CreateTime <= lastReadTime) {
                                mImageSync.setImageResource(R.drawable.baseline_check_double_green);
                            } else {
                                mImageSync.setImageResource(R.drawable.baseline_check_green);
                            }
                        } else {
                            mImageSync.setImageResource(R.drawable.baseline_check_white);
                        }
                    }
                }
            }
        }

        public ConversationAdapter(List<MessageData> items) {
            mValues = items;
        }

        public void NotifyUpdate(){
        }

        @Override
        public int getItemViewType(int position) {
            // Determine the view type based on the message direction
            MessageData dataItem = messages.get(position);
            // The view type is the message Direction. onCreateViewHolder inflates the from-driver
            // layout for 1 and the to-driver layout for any other value.
            return dataItem.Direction;
        }

        @Override
        public ConversationAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            if (viewType == 1) {
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.message_from_driver_item, parent, false);
            } else {
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.message_to_driver_item, parent, false);
            }
            return new ConversationAdapter.ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ConversationAdapter.ViewHolder holder, int position) {
            currentPosition = holder.getAdapterPosition();

            holder.setItem(messages.get(position));
        }

        @Override
        public int getItemCount() {
            return messages.size();
        }
    }

    /**
     * hh is the 12-hour clock with its AM/PM field, so 13:05:00 shows as 01:05:00 PM.
     */
    static SimpleDateFormat dateTimeFormater = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a");
    int diff = 0;

    @Override
    public void onSoftKeyboardShown(boolean isShowing) {
        // Scrolls to the newest message only on the change from hidden to shown, and only if the
        // user was already at the bottom, so someone reading older messages keeps their place.
        if(!lastKeyboardShown){
            if(isShowing){
                if(isBottomReached)
                    recyclerView.scrollToPosition(messages.size()-1);
            }
        }
        // Recorded on every callback, so repeated shown events while the keyboard stays open do
        // not scroll again.
        lastKeyboardShown = isShowing;
    }
}
