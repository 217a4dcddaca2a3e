package edit;

/** A step of the transform panel. */
public enum EditAction {
    CROP, FLIP_HORIZONTAL, FLIP_VERTICAL, ROTATE
}
