package oracle.pgx.runtime.metadata;

/**
 * One argument of an analysis: its name, type and whether it is read or written.
 */
public class MetaArgument {

    private final String name;
    private final MetaType metaType;
    private final ArgumentKind argumentKind;

    public MetaArgument(String name, MetaType metaType, ArgumentKind argumentKind) {
        this.name = name;
        this.metaType = metaType;
        this.argumentKind = argumentKind;
    }

    public String getName() {
        return name;
    }

    public MetaType getMetaType() {
        return metaType;
    }

    public ArgumentKind getArgumentKind() {
        return argumentKind;
    }
}
