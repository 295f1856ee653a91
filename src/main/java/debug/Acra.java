package debug;

import android.app.Application;

import com.belvatix.doznut.R;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

/**
 * The application: starts ACRA, which asks the user about a crash and sends the report to the
 * server's error log through AcraSender.
 */
@ReportsCrashes(formKey = "",
        mode = ReportingInteractionMode.DIALOG,
        resToastText = R.string.KR_acra_toast_text,
        resDialogTitle = R.string.KR_acra_title,
        resDialogText = R.string.KR_acra_text,
        resDialogCommentPrompt = R.string.KR_acra_comment_prompt,
        resDialogOkToast = R.string.KR_acra_ok_toast)
public class Acra extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ACRA.init(this);
        ACRA.getErrorReporter().putCustomData("site_code", getString(R.string.site_code));
        ACRA.getErrorReporter().putCustomData("app_name", getString(R.string.app_name));
        ACRA.getErrorReporter().setReportSender(new AcraSender(this));
    }
}
