// Stand-in for net.minecraft.util.ProgressListener (Minecraft): receives progress messages of long jobs such as saving; nothing reports progress here.
package net.minecraft.util;

import net.minecraft.network.chat.Component;

public interface ProgressListener {
    void progressStartNoAbort(Component header);

    void progressStart(Component header);

    void progressStage(Component stage);

    void progressStagePercentage(int percent);

    void stop();
}
