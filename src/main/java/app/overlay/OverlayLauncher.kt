package app.overlay

import app.model.Clip
import app.model.MetadataAccessor

/**
 * One object backs several interfaces, and `kind` picks what the shared callbacks do. As a
 * MetadataAccessor it reads and writes the take group (name), take (label), times and mute state
 * ("enabled") of MIDI clips; the accessors cast their argument to Clip.
 */
class OverlayLauncher : MetadataAccessor {
    // Selects which behaviour the shared callbacks use.
    @JvmField
    val kind: Int

    constructor(kind: Int) {
        this.kind = kind
    }

    constructor(owner: Any?, kind: Int) {
        this.kind = kind
    }

    override fun isEnabled(o: Any?): Boolean {
        return (o as Clip).muted
    }

    override fun getName(o: Any?): String? {
        return (o as Clip).takeGroup
    }

    override fun setLabel(o: Any?, value: String?) {
        (o as Clip).takeGroup = value
    }

    override fun getEndTime(o: Any?): Long {
        return (o as Clip).getEnd()
    }

    override fun getStartTime(o: Any?): Long {
        return (o as Clip).start
    }

    override fun getLabel(o: Any?): String? {
        return (o as Clip).name
    }

    override fun setEnabled(o: Any?, value: Boolean) {
        (o as Clip).muted = value
    }
}
