package com.Melrario.model;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import java.io.File;

public class MailUtils {

    /**
     * Offers the letter to the mail apps through a chooser. The context may be the application
     * context, so the chooser starts in a new task.
     */
    public static void writeEmail(Context context, EMailLetter letter) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { letter.getAddress() });
        intent.putExtra(Intent.EXTRA_SUBJECT, letter.getSubject());
        intent.putExtra(Intent.EXTRA_TEXT, letter.getBody());
        if (!TextUtils.isEmpty(letter.getResourcePath())) {
            Uri report = FileProvider.getUriForFile(context, context.getPackageName() + ".reports",
                    new File(letter.getResourcePath()));
            intent.putExtra(Intent.EXTRA_STREAM, report);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        Intent chooser = Intent.createChooser(intent, letter.getSubject());
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }
}
