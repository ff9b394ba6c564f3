package oracle.pgx.api.internal;

/**
 * The outcome of compiling an analysis: the compiler messages and, on success, the compiled program.
 */
public class CompilationResult {

    private boolean success;
    private String errorMessage;
    private CompiledProgramMetaData metaData;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public CompiledProgramMetaData getMetaData() {
        return metaData;
    }

    public void setMetaData(CompiledProgramMetaData metaData) {
        this.metaData = metaData;
    }
}
