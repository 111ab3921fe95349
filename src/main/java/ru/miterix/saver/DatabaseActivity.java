/*
 * Copies the app's database file to a folder on external storage when the export button is
 * pressed. A click first checks the write permission: if it is already held the copy runs at once,
 * otherwise the system prompt is shown and the copy runs from the permission callback once it is
 * granted. IS_PERMISSION_GRANTED carries that outcome between the steps. exportDatabase anchors
 * its success Snackbar to the button looked up in onResume, so a copy needs the activity to have
 * resumed first.
 */
package ru.miterix.saver;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import ru.miterix.saver.database.SaverDBHelper;

public class DatabaseActivity extends AppCompatActivity {

    Helper helper;
    SaverDBHelper DBHelper;

    Button B_export;

    private final int REQUEST_CODE_FOR_EXPORT = 123; // произвольное значение для callBack'а
    /**
     * Starts false in onCreate; set true when the check or the callback finds the permission held,
     * and reset to false only by a denied request.
     */
    private boolean IS_PERMISSION_GRANTED;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_database);
        helper = new Helper(this);

        Toolbar toolbar = findViewById(R.id.activity_database_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.database_activity_name));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        IS_PERMISSION_GRANTED = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        DBHelper = new SaverDBHelper(this);
        // Kept as a field because exportDatabase uses it as the Snackbar's anchor view.
        B_export = findViewById(R.id.activity_database_Button_export);

    }

    public void onButtonClick(View v){
        switch (v.getId()){
            case R.id.activity_database_Button_export:
                // If the permission is missing, this only starts the request and the flag stays
                // false, so the export happens later in onRequestPermissionsResult instead of
                // here.
                isPermissionGranted(REQUEST_CODE_FOR_EXPORT);
                if(IS_PERMISSION_GRANTED) exportDatabase();
                break;
        }
    }

    /**
     * Returns nothing: it either records that WRITE_EXTERNAL_STORAGE is held or asks for it with
     * the given request code, whose answer arrives later in onRequestPermissionsResult.
     */
    private void isPermissionGranted(int REQUEST_CODE){
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},REQUEST_CODE);
        }
        else{
            IS_PERMISSION_GRANTED = true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode){
            case REQUEST_CODE_FOR_EXPORT:
            // An empty grantResults means the request was interrupted, so it counts as a denial
            // along with an explicit refusal.
            if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)){
                IS_PERMISSION_GRANTED = true;
                exportDatabase();
            }
            else{
                IS_PERMISSION_GRANTED = false;
                Toast.makeText(this,getString(R.string.cant_write_to_external_storage),Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * Writes the database file byte for byte into DATABASE.db under a folder named after the app
     * name string at the external storage root, overwriting any earlier export. Shows a toast and
     * returns false when the folder can't be written or an I/O step fails; returns true without
     * copying or any message when the database file does not exist.
     */
    public boolean exportDatabase()  {
        FileChannel src = null;
        FileChannel dst = null;
        try {
            String local_folder = getString(R.string.app_name);
            String dbName = "DATABASE.db";
            File dir = new File (Environment.getExternalStorageDirectory()+ File.separator + local_folder);
            dir.mkdirs();
            if (dir.canWrite()) {
                File currentDB = new File (SaverApplication.getInstance().getDatabase().getPath());
                final File backupDB = new File(dir, dbName);
                final Snackbar snackbar;

                if (currentDB.exists()) {
                    src = new FileInputStream(currentDB).getChannel();
                    dst = new FileOutputStream(backupDB).getChannel();
                    // Copies src.size() bytes into the destination from position 0, that is, the
                    // whole file into the truncated target.
                    dst.transferFrom(src, 0, src.size());
                    src.close();
                    dst.close();
                    // Indefinite, so the saved path stays on screen until OK is pressed; snackbar
                    // is final so the listener can dismiss it.
                    snackbar = Snackbar.make(B_export,"База данных сохранена в " + backupDB.getPath(),Snackbar.LENGTH_INDEFINITE);
                    snackbar.setAction("OK", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            snackbar.dismiss();
                        }
                    });
                    snackbar.show();
                }

            }
            else {
                 Toast.makeText(this, "Ошибка записи. \nНевозможно записать во внешнее хранилище.", Toast.LENGTH_LONG).show();
                 return false;
            }
        } catch (FileNotFoundException e) {
            Toast.makeText(this, "Ошибка записи. \nФайл не найден.", Toast.LENGTH_LONG).show();
            return false;
        }
         catch (IOException e) {
             Toast.makeText(this, "Ошибка записи. \nОшибка ввода-вывода.", Toast.LENGTH_LONG).show();
             return false;
        }
        finally {
            // Closes the channels when an exception skipped the closes above; a return here
            // replaces any earlier return value, so a failed close yields false.
            if (src != null){
                try {
                    src.close();
                } catch (IOException e) {
                    Toast.makeText(this, "Ошибка закрытия исходного файла.", Toast.LENGTH_LONG).show();
                    return false;
                }
            }
            if (dst != null){
                try {
                    dst.close();
                } catch (IOException e) {
                    Toast.makeText(this, "Ошибка закрытия конечного файла.", Toast.LENGTH_LONG).show();
                    return false;
                }
            }
        }
        return true;
    }
}
