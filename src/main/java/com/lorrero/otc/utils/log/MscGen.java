/*
 * Writes a message sequence chart description to the log, one log line at a time, from a list of
 * recorded entries. dumpToLog first writes the opening "msc {" line and a line naming every
 * distinct source and destination in sorted order. It then writes one labelled arrow line per
 * entry, in list order, followed by the closing brace. Node names are cut to the text after their
 * last dot and quoted, both in the node line and in each arrow.
 */
package com.lorrero.otc.utils.log;

import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.utils.log.OtcMonitor.StatEntry;

import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

public class MscGen {

  private final String tag = getClass().getSimpleName();

  final List<StatEntry> entries;

  public MscGen(final List<StatEntry> entries) {
    this.entries = entries;
  }

  public void dumpToLog() {
    logNodes(entries);
    for (final StatEntry entry : entries) {
      logEdge(entry.getSource(), entry.getDestination(), entry.getMessage());
    }
    closeBlock();
  }

  private void logNodes(final List<StatEntry> entries) {
    OLog.getLogger().info(tag, "msc {");
    final StringBuilder sb = new StringBuilder();
    // With no entries only the opening line is written here, so the whole output is just the two
    // brace lines.
    if (!entries.isEmpty()) {
      final SortedSet<String> nodes = new TreeSet<>();
      for (final StatEntry entry : entries) {
        nodes.add(entry.getSource());
        nodes.add(entry.getDestination());
      }

      for (final String node : nodes) {
        sb.append(shortName(node)).append(", ");
      }
      // Replaces the comma of the trailing ", " with a semicolon and keeps the final space, so for
      // nodes A and B the text "A", "B",  becomes "A", "B"; followed by a space.
      sb.replace(sb.length() - 2, sb.length() - 1, ";");
      OLog.getLogger().info(tag, sb.toString());
    }
  }

  private void closeBlock() {
    final StringBuilder sb = new StringBuilder("}");
    OLog.getLogger().info(tag, sb.toString());
  }

  private void logEdge(final String strSource, final String strDestination, final String strMsg) {
    final StringBuilder sb = new StringBuilder();
    sb.append(shortName(strSource)).append("->")
        .append(shortName(strDestination))
        .append(" [ label = \"").append(strMsg).append("\"];");
    OLog.getLogger().info(tag, sb.toString());
  }

  private String shortName(final String hostName) {
    // A name without a dot is kept whole because lastIndexOf gives -1 and the substring starts at
    // 0, while net.HostA becomes "HostA" with the quotes included.
    return "\"" + hostName.substring(hostName.lastIndexOf('.') + 1) + "\"";
  }
}
