/*
 * Shows a themed publish dialog for a custom game and, once the user ticks the confirmation box
 * and presses OK, sends the game's serialized data to a catalog server over a plain TCP socket.
 * The constructor builds and shows the dialog straight away, so the static show method only needs
 * to create the instance. Pressing OK starts a background thread that runs the network exchange in
 * run and dismisses the dialog at once. Every result of that exchange is reported back on the UI
 * thread through activity.post, and a successful publish stores the returned id on the game, saves
 * it and reloads the online catalog.
 */
package com.telsafen.android.custom;

import android.app.AlertDialog;
import android.os.Build;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.telsafen.android.solitairelib.R;
import com.telsafen.android.ui.GameActivity;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

class PublishDialog implements Runnable, CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    private final GameActivity activity;
    private final CustomGame game;
    private final AlertDialog dialog;
    private final View rootView;

    /**
     * Chooses the dialog theme by API level and the activity's dark flag, then wires the inflated
     * layout's controls before show() assigns the final dialog field that the cancel listener
     * reads later.
     */
    private PublishDialog(GameActivity activity, CustomGame game) {
        this.activity = activity;
        this.game = game;

        boolean dark = activity.getUiTheme().isDarkTheme();

        AlertDialog.Builder builder;
        // From API 23 a theme resource is passed directly to the builder; on older versions a
        // ContextThemeWrapper supplies the dark theme and the light case uses the activity's
        // default theme.
        if (Build.VERSION.SDK_INT >= 23)
            builder = new AlertDialog.Builder(activity, dark ?
                    android.R.style.Theme_DeviceDefault_Dialog_Alert :
                    android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        else if (dark)
            builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, android.R.style.Theme_DeviceDefault_Dialog));
        else
            builder = new AlertDialog.Builder(activity);

        rootView = LayoutInflater.from(activity).inflate(R.layout.publish, null);
        // Each view lookup is null-checked, so a layout without one of these controls still
        // produces a working dialog without that control's behavior.
        if (rootView != null) {
            CheckBox checkBox = rootView.findViewById(R.id.Publish_Checkbox);
            if (checkBox != null)
               checkBox.setOnCheckedChangeListener(this);

            Button button = rootView.findViewById(R.id.Publish_Cancel);
            if (button != null) {
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // This runs only after a click, by which time the constructor has finished
                        // and dialog holds the shown instance.
                        dialog.dismiss();
                    }
                });
                button.setTextColor(activity.getUiTheme().getTextColor());
            }

            button = rootView.findViewById(R.id.Publish_OK);
            if (button != null)
                button.setOnClickListener(this);
        }
        builder.setView(rootView);
        builder.setTitle(game.getName());
        builder.setCancelable(true);
        dialog = builder.show();
    }

    public static void show(GameActivity activity, CustomGame game) {
        new PublishDialog(activity, game);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
        // The OK button is looked up again on every toggle rather than kept in a field; it is
        // enabled only while the box is checked and greyed out otherwise.
        Button ok_button = rootView.findViewById(R.id.Publish_OK);
        if (ok_button != null) {
            ok_button.setEnabled(checked);
            ok_button.setTextColor(checked ? activity.getUiTheme().getTextColor() : 0xFF808080);
        }
    }

    @Override
    public void onClick(View v) {
        // The network work runs off the UI thread, and the dialog is dismissed without waiting for
        // the result, which arrives later as a toast.
        new Thread(this, "Publish thread").start();
        dialog.dismiss();
    }

    @Override
    public void run() {
        // The try-with-resources closes the socket on every path, including the early return for
        // an error reply.
        try (Socket socket = new Socket("catalog-server.example", 8246)) {
            byte[] data = game.prepareWriter().getData();

            Log.d("PublishDialog", new String(data));

            BufferedOutputStream stream = new BufferedOutputStream(socket.getOutputStream());
            // Wire format: the ASCII word PUBLISH and a zero byte, then the game data, then one
            // more zero byte as a terminator; flush pushes the buffered bytes out before the reply
            // is read.
            stream.write(new byte[]{'P', 'U', 'B', 'L', 'I', 'S', 'H', 0});
            stream.write(data);
            stream.write(new byte[]{0});
            stream.flush();

            // The reply is awaited for at most 30 seconds; a timeout throws an IOException and
            // ends in the error toast.
            socket.setSoTimeout(30000);
            InputStream inputStream = socket.getInputStream();

            byte[] buff = new byte[1024];
            // Only one read is done, so the status and id must arrive in the first chunk of at
            // most 1024 bytes; an empty read or end of stream counts as an error.
            int len = inputStream.read(buff);
            if (len > 0) {

                int pos = 0;
                // The status word runs up to the first zero byte or space, or to the end of the
                // data read.
                while ((pos < len) && (buff[pos] != 0) && (buff[pos] != ' '))
                    pos++;

                boolean success;
                switch (new String(buff, 0, pos)) {
                    case "SUCCESS":
                        success = true;
                        break;
                    case "EXISTS":
                        success = false;
                        break;
                    case "ERROR":
                    default:
                        // Any status other than SUCCESS or EXISTS, including ERROR, shows the
                        // error toast and stops here without touching the game.
                        activity.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(activity, R.string.publish_error, Toast.LENGTH_LONG).show();
                            }
                        });
                        return;
                }

                // Skips the single separator after the status word, then reads decimal digits; for
                // the reply "SUCCESS 42" pos goes from 7 to 8 and id becomes 4, then 42.
                pos++;
                int id = 0;
                while ((pos < len) && (buff[pos] >= '0') && (buff[pos] <= '9')) {
                    id = id * 10 + (buff[pos] - '0');
                    pos++;
                }

                // Only a SUCCESS reply carrying a positive id updates and saves the game; EXISTS,
                // or SUCCESS with no digits, shows the exists message instead.
                if (success && id > 0) {
                    postToast(R.string.publish_success);
                    game.setPublishId(id);
                    game.save(activity.customGames);
                    activity.reloadOnlineCatalog();
                } else {
                    postToast(R.string.publish_exists);
                }
            } else {
                postToast(R.string.publish_error);
            }
        } catch (IOException e) {
            e.printStackTrace();
            postToast(R.string.publish_error);
        }
    }

    /**
     * Toasts must be shown on the UI thread, so the call is posted to the activity from the worker
     * thread.
     */
    private void postToast(final int messageId) {
        activity.post(() -> Toast.makeText(activity, messageId, Toast.LENGTH_LONG).show());
    }
}
