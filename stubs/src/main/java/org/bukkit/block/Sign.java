// Stand-in of the Bukkit server API for EditableSign: only the members that the plug-in and the console call.
package org.bukkit.block;

/** A snapshot of a sign's four lines; {@link #update()} stores them on the block. */
public class Sign extends BlockState {
    private final String[] lines;

    Sign(Block block) {
        super(block);
        lines = block.lines.clone();
    }

    public String[] getLines() {
        return lines.clone();
    }

    public String getLine(int index) {
        return lines[index];
    }

    public void setLine(int index, String line) {
        lines[index] = line;
    }

    @Override
    public boolean update() {
        block.lines = lines.clone();
        return true;
    }
}
