/*
 * Stand-in for the modem's NV memory. Each item is kept as a text file under nv/ in the folder
 * that stands in for the device, named by the system property cit.device; an item that was never
 * written reads as IOException, as a missing NV item does.
 */
package com.android.qualcomm.qcnvitems;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class QcNvItems {
    private final File mDir = new File(System.getProperty("cit.device", "device"), "nv");

    public void writeRfCongfigVer(int index, int value) throws IOException {
        write("rf_config_ver_" + index, value);
    }

    public void setFTM(byte value) throws IOException {
        write("ftm", value);
    }

    public void setProxityCalibration20mm(byte value) throws IOException {
        write("proximity_20mm", value);
    }

    public void setProxityCalibration30mm(byte value) throws IOException {
        write("proximity_30mm", value);
    }

    public byte getProxityCalibration20mm() throws IOException {
        return Byte.parseByte(Files.readString(new File(mDir, "proximity_20mm").toPath()));
    }

    private void write(String item, int value) throws IOException {
        Files.createDirectories(mDir.toPath());
        Files.writeString(new File(mDir, item).toPath(), Integer.toString(value));
    }
}
