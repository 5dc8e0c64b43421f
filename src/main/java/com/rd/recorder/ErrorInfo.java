/*
 * Holds one mapping from a native error number to the result code and message reported to the app.
 * The three-argument constructor sets line to 0.
 */
package com.rd.recorder;

/**
 * 原生错误号与应用返回码的对应
 */
class ErrorInfo {
    final int errorNo;
    final int appResult;
    final String message;
    final int line;

    ErrorInfo(int errorNo, int appResult, String message) {
        this(errorNo, appResult, message, 0);
    }

    ErrorInfo(int errorNo, int appResult, String message, int line) {
        this.errorNo = errorNo;
        this.appResult = appResult;
        this.message = message;
        this.line = line;
    }
}
