package com.Melrario.model;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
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
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(letter.getResourcePath())));
        }

        Intent chooser = Intent.createChooser(intent, letter.getSubject());
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }
}
