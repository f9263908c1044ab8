/*
 * Holds the file name of the full system recovery model's JSON, used for both backup meta items
 * and the application folder.
 */
package com.jalvelio.service.fsr;

interface FsrMetaInfo
{
    String MODEL_NAME = "FsrModel.json";
}
