// Stand-in for the host SDK (inswave.cyrivia), which cannot be had here: only what the plug-in calls.
package inswave.cyrivia.view.core;

public enum CallbackStatus {
    SUCCESS(0, CallbackMsg.Success, "Success"),
    ERROR(1000, CallbackMsg.Fail, "Error"),
    EXCEPTION(1001, CallbackMsg.Fail, "Exception occurred"),
    UNKNOWN(1002, CallbackMsg.Fail, "Unknown error"),
    NOT_DEFINED_ACTION(1003, CallbackMsg.Fail, "Action is not defined"),
    NO_PERMISSION(1004, CallbackMsg.Fail, "Permission denied"),
    JSON_PARSING_FAILED(1005, CallbackMsg.Fail, "Failed to parse JSON"),
    INVALID_PARAM(1006, CallbackMsg.Fail, "Invalid parameter"),
    NETWORK_RESPONSE_ERROR(1007, CallbackMsg.Fail, "Network response error");

    private final CallbackStatusModel statusModel;
    private final String errorMsg;

    CallbackStatus(int statusCode, CallbackMsg statusMsg, String errorMsg) {
        this.statusModel = new CallbackStatusModel(statusCode, statusMsg);
        this.errorMsg = errorMsg;
    }

    public CallbackStatusModel getStatusModel() {
        return statusModel;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
