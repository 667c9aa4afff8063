/*
 * A result transformer that also turns a failed command into a result: Command hands it the
 * CommandExecutionException and sends what handle returns instead of failing.
 */
package project.configXml;

public interface CommandExceptionResultTransformer extends CommandResultTransformer {

    String handle(CommandExecutionException e);
}
