/*
 * Parses a text command line into one of the Command constants plus its raw string arguments. Each
 * constant's name holds the command word before "__" and argument type letters after it. The
 * constructor takes the first constant, in declaration order, whose command word prefixes the
 * line, checks the token count, and stores the tokens; isValid reports whether that matching
 * succeeded.
 */
package com.dalvefen.plugin;

public class ProcedureManagerRemoteCommand
{
    public enum Command
    {
        SHUTDOWN,
        SUBMIT__S,
        CHECK_STATUS__S,
        SN_STOP_AND_RETURN_FILES__S,
        SC_STOP_AND_RETURN_FILES__S,
        SN_KILL_AND_RETURN_FILES__S,
        SC_KILL_AND_RETURN_FILES__S,
        SN_KILL_AND_DISCARD_FILES__S,
        SC_KILL_AND_DISCARD_FILES__S,
        QUERY_AVAILABLE_ENGINES;

        public String getCommandName()
        {
            // E.g. SN_STOP_AND_RETURN_FILES__S gives SN_STOP_AND_RETURN_FILES; SHUTDOWN has no
            // separator and is returned whole.
            String full = name();
            int separatorIndex = full.indexOf("__");
            return separatorIndex > 0 ? full.substring(0, separatorIndex) : full;
        }

        public String[] getArguments()
        {
            String full = name();
            int separatorIndex = full.indexOf("__");
            // Constants without "__", such as QUERY_AVAILABLE_ENGINES, take no arguments;
            // SUBMIT__S yields ["S"].
            if(separatorIndex < 0) return new String[]{};
            else return full.substring(separatorIndex + 2).split("\\s");
        }
    }
    
    public static final String ENGINE_INFO_TRANSFER_TERMINATOR = "Done";
    public static final String SINGLE_NODE_PREFIX = "SN_";
    public static final String SCHEDULER_PREFIX = "SC_";
    
    private Command identifiedCommand;
    private Object[] arguments;
    
    public ProcedureManagerRemoteCommand(String commandLine)
    {
        Command[] commands = Command.values();
        outer:
        for(Command command : commands)
        {
            // A plain prefix test, checked in declaration order; the first prefix match ends the
            // search, even when its token count does not fit.
            if(commandLine.startsWith(command.getCommandName()))
            {
                String[] argDef = command.getArguments();
                String[] splittedCommandLine = commandLine.split("\\s");
                // The tokens after the command must match the declared count, e.g. "SUBMIT job1"
                // splits into 2 tokens for 1 argument; a bare "SUBMIT" leaves the command unset.
                if(argDef.length == splittedCommandLine.length - 1)
                {
                    arguments = new Object[argDef.length];
                    for(int argIndex = 0; argIndex < argDef.length; argIndex++)
                    {
                        // S and D arguments are both stored as raw token strings; any other letter
                        // aborts matching and leaves the command null.
                        if(argDef[argIndex].equals("S"))
                        {
                            arguments[argIndex] = splittedCommandLine[argIndex + 1];
                        }
                        else if(argDef[argIndex].equals("D")) arguments[argIndex] = splittedCommandLine[argIndex + 1];
                        else break outer;
                    }
                    identifiedCommand = command;
                }
                break;
            }
        }
    }
    
    public boolean isValid()
    {
        return identifiedCommand != null;
    }
    
    public Command getCommand()
    {
        return identifiedCommand;
    }
    
    public Object[] getArguments()
    {
        return arguments;
    }
    
    public String getProcedureID()
    {
        // Every other command is read as carrying the procedure ID in its first argument.
        if(identifiedCommand == Command.SHUTDOWN || identifiedCommand == Command.SUBMIT__S) return null;
        else return arguments[0].toString();
    }
    
    public boolean isPortRequired()
    {
        // Only the SC_-prefixed stop and kill variants report that a port is needed.
        return identifiedCommand == Command.SC_STOP_AND_RETURN_FILES__S ||
               identifiedCommand == Command.SC_KILL_AND_RETURN_FILES__S ||
               identifiedCommand == Command.SC_KILL_AND_DISCARD_FILES__S;
    }
}
