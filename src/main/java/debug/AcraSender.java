/*
 * Sends ACRA crash reports to the app's server. For each report, send calls createCrashLog to
 * build a JSON object of type "app_finish" holding the user comment and the stack trace, then
 * passes it to dnApi.setError. createCrashLog also assembles a readable text summary of app,
 * device and error details in a StringBuilder. Any failure is logged rather than thrown back to
 * ACRA.
 */
package debug;

import android.os.Build;
import android.util.Log;

import com.galritro.doznut.ClsDn;
import com.galritro.doznut.ClsDnApi;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ACRA 크래시 리포트를 서버에 에러 로그로 전송
 */
public class AcraSender implements ReportSender {

    /**
     * createCrashLog sets this field and send reads it, so each report rebuilds it before sending.
     */
    JSONObject logJsonObj = null;
    /**
     * Filled from dn.getApiUrl in the constructor.
     */
    String API_URL			= "";
    ClsDn dn;
    ClsDnApi dnApi;

    /**
     * The given Acra object is passed to both ClsDn and ClsDnApi.
     */
    public AcraSender(final Acra _oObj) {
        dn	= new ClsDn(_oObj);
        dnApi = new ClsDnApi(_oObj);
        API_URL = dn.getApiUrl();
    }

    @Override
    public void send(CrashReportData _po_CrashReportData) throws ReportSenderException {
        try {
            createCrashLog(_po_CrashReportData);
            dnApi.setError(logJsonObj);
        } catch(Exception e) {
            android.util.Log.e("SendMail", e.getMessage(), e);
        }
    }

    private void createCrashLog(CrashReportData _po_CrashReportData) {

        StringBuilder sb = new StringBuilder();
        // The site code and app name come from ACRA's custom data, not from the report itself.
        String alr_data_site_code = ACRA.getErrorReporter().getCustomData("site_code");
        String alr_data_app_name = ACRA.getErrorReporter().getCustomData("app_name");
        String pcs_package_name 	= _po_CrashReportData.get(ReportField.PACKAGE_NAME); // packageName
        String pcs_version_code 	= _po_CrashReportData.get(ReportField.APP_VERSION_CODE);
        String pcs_os_version 		= _po_CrashReportData.get(ReportField.ANDROID_VERSION);
        String pcs_phone_brand 		= Build.MANUFACTURER;
        String pcs_phone_model 		= _po_CrashReportData.get(ReportField.PHONE_MODEL);
        String pcs_carrier 			= _po_CrashReportData.get(ReportField.PRODUCT);
        String tmpdate 				= _po_CrashReportData.get(ReportField.USER_CRASH_DATE);
        // Keeps the first 10 characters and the characters at indexes 11 through 15, joined by a
        // space. A string shorter than 16 characters throws StringIndexOutOfBoundsException, which
        // send catches.
        String pcs_date 			= tmpdate.substring(0, 10) + " " + tmpdate.substring(11, 16);
        String pcs_application_msg 	= _po_CrashReportData.get(ReportField.USER_COMMENT);
        String pcs_stacktrace 		= _po_CrashReportData.get(ReportField.STACK_TRACE);

        sb.append("================ 앱 정보 ================\n");
        sb.append("앱 이름: " + alr_data_app_name + "\n");
        sb.append("사이트 번호: " + alr_data_site_code + "\n");
        sb.append("패키지 명 : " + pcs_package_name + "\n");
        sb.append("앱 버전코드 : " + pcs_version_code + "\n\n");
        sb.append("================ 단말기 정보 ==================\n");
        sb.append("OS버전 : " + pcs_os_version + "\n");
        sb.append("제조사 : " + pcs_phone_brand + "\n");
        sb.append("모델명 : " + pcs_phone_model + "\n");
        sb.append("통신사 : " + pcs_carrier + "\n");
        sb.append("\n\n");
        sb.append("================ 에러로그 =================\n");
        sb.append("에러 발생시간 : " + pcs_date + "\n");
        sb.append("사용자 메시지 : " + "\n" + pcs_application_msg + "\n\n");
        sb.append("에러로그" + "\n" + pcs_stacktrace);

        try {

            // Only the type, the user comment and the stack trace go into the JSON that is sent.
            logJsonObj = new JSONObject();
            logJsonObj.put("type", "app_finish");
            logJsonObj.put("use_commnet", pcs_application_msg);
            logJsonObj.put("error_log", pcs_stacktrace);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

}
