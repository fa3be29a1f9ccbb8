/*
 * Lists the kinds of stage a WorkStageEvent can report.
 */
package com.zalvono.sylibx.syapi.webapi.work.data;

public enum WorkStageType {
    PreExe,
    BeforeDoing,
    InDoing,
    HttpResponse,
    Progress,
    AfterDoing,
    PostExe,
    GetContentLength,
    Error,
    Result,
    Child
}
