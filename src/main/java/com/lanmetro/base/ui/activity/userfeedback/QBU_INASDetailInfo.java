package com.lanmetro.base.ui.activity.userfeedback;

/**
 * Details of the connected NAS that feedback and support pages report.
 */
public interface QBU_INASDetailInfo
{
    String getFirmwareVersion();

    String getNASModel();

    String getNASDisplay();
}
