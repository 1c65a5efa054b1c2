/*
 * Parses command-line flags into local settings and runs one builder operation, exiting the JVM
 * when it finishes. Option scanning stops at the first argument that does not start with a dash.
 * The archive check runs before any properties are loaded, so it needs no credentials. Module
 * listing, DLL encryption and server cleanup are tried in that order, and each exits after
 * running; the build runs only when none of them is set. A builder exception prints its message
 * and exits with status 1.
 */
package com.callebex.builder;

import com.callebex.builder.exception.AppGuardBuilderException;
import com.callebex.builder.util.Util;

public class Main {

    /**
     * Prints the option summary and exits with status 1, so no code after a call to it runs.
     */
    public static void printUsage() {
        StringBuilder usageString = new StringBuilder();
        usageString.append("usage: appguard-cli-builder");
        usageString.append(Util.LINE_SEPARATOR);
        usageString.append(" -i <arg>\tSet input target [apk|xml] path. (Must)");
        usageString.append(Util.LINE_SEPARATOR);
        usageString.append(" -h\t\t\tHide upload / download progress bar.");
        usageString.append(Util.LINE_SEPARATOR);
        usageString.append(" -u\t\t\tApplying AppGuard only (download not supported)\n\t\t\t* Using this option is you don't want to download apk automatically after applying AppGuard.");
        usageString.append(Util.LINE_SEPARATOR);
        usageString.append(" -o <arg>\tSet output [apk] path.");
        usageString.append(Util.LINE_SEPARATOR);
        usageString.append(" -p <arg>\tSet property file to load.");
        usageString.append(Util.LINE_SEPARATOR);
        usageString.append(" -l\t\t\tDisplay available AppGuard versions.");
        usageString.append(Util.LINE_SEPARATOR);
        usageString.append(" -c\t\t\tCheck if AppGuard is applied.");
        usageString.append(Util.LINE_SEPARATOR);
        usageString.append(" -v\t\t\tDisplay AppGuard CLI Builder version.");
        usageString.append(Util.LINE_SEPARATOR);
        System.out.println(usageString.toString());
        System.exit(1);
    }

    public static void main(String args[]) {
        // With no arguments at all, the usage text is printed and the process ends.
        if (args.length < 1) {
            printUsage();
        }

        String inFilePath = null;
        String outFilePath = null;
        String propFilePath = null;
        boolean show_progressbar = true;
        boolean module_list = false;
        boolean encrypt_dll = false;
        boolean removeAppGuardingList = false;
        boolean onlyAppguardingFlag = false;
        boolean checkHasAppGuard = false;

        int i = 0;
        // Anything after the first argument without a leading dash, such as a bare path, is never
        // read.
        while (i < args.length && args[i].startsWith("-")) {
            String arg = args[i++];
            // A missing value makes -i, -o and -p return from main, ending with status 0, while
            // -dll and -c exit with 255.
            if (arg.equals("-i")) {
                if (i < args.length) {
                    // -i, -dll and -c all set inFilePath, so the last of them given wins.
                    inFilePath = args[i++];
                } else {
                    System.out.println("[ERROR] -i requires a filepath.");
                    return;
                }
            } else if (arg.equals("-o")) {
                if (i < args.length) {
                    outFilePath = args[i++];
                } else {
                    System.out.println("[ERROR] -o requires a filepath.");
                    return;
                }
            } else if (arg.equals("-p")) {
                if (i < args.length) {
                    propFilePath = args[i++];
                } else {
                    System.out.println("[ERROR] -p requires a filepath.");
                    return;
                }
            } else if (arg.equals("-h")) {
                show_progressbar = false;
            } else if (arg.equals("-u")) {
                onlyAppguardingFlag = true;
            } else if (arg.equals("-v")) {
                StringBuilder builder = new StringBuilder();
                builder.append("AppGuard Command-line Builder ").append(AppGuardCommandBuilder.getVersion());
                builder.append(Util.LINE_SEPARATOR);
                builder.append("Please Contact Example Vendor. support@vendor.example");
                builder.append(Util.LINE_SEPARATOR);
                builder.append("Copyright \u24d2 2000-2021 Example Vendor Ltd. and others All rights reserved.");
                System.out.println(builder.toString());
                return;
            } else if (arg.equals("-l")) {
                module_list = true;
            } else if (arg.equals("-dll")) {
                if (i < args.length) {
                    inFilePath = args[i++];
                    encrypt_dll = true;
                } else {
                    System.out.println("[ERROR] -dll requires a filepath.");
                    System.exit(255);
                }
            } else if (arg.equals("-r")) {
                removeAppGuardingList = true;
            } else if (arg.equals("-c")) {
                if (i < args.length) {
                    inFilePath = args[i++];
                    checkHasAppGuard = true;
                } else {
                    System.out.println("[ERROR] -c requires a filepath.");
                    System.exit(255);
                }
            } else {
                System.out.println("[ERROR] Unsupported option.: " + arg);
                printUsage();
                System.exit(255);
            }
        }

        try {
            // The check needs only the path, so it works even when no properties file is
            // available.
            if (checkHasAppGuard) {
                String result = "AppGuard Not Verified.";
                if (AppGuardCommandBuilder.checkHasAppGuarded(inFilePath)) {
                    result = "AppGuard Verified.";
                }
                System.out.println(result);
                System.exit(0);

            }
            // From here on, credentials are required; a blank certKey or licenseKey reaches the
            // catch below and exits with status 1.
            AppGuardCommandBuilder builder = new AppGuardCommandBuilder(propFilePath);

            // Only the first flag set among -l, -dll and -r takes effect, and each exits with
            // status 0.
            if (module_list) {
                System.out.println(builder.getModuleList().toString());
                System.exit(0);
            } else if (encrypt_dll) {
                System.out.println("[*] Start Dll Encrypt!");
                builder.encryptDll(inFilePath, outFilePath);
                System.out.println("[*] Complete Dll Encrypt!");
                System.exit(0);
            } else if (removeAppGuardingList) {
                builder.deleteAllServerList();
                System.out.println("[*] Complete delete APK files in Manager Server!");
                System.exit(0);
            }

            System.out.println("[*] Start AppGuarding!");
            // build_type in the properties decides whether inFilePath is treated as an archive to
            // build or as a manifest to convert.
            builder.execute(inFilePath, outFilePath, show_progressbar, onlyAppguardingFlag);
            System.out.println("[*] Complete AppGuarding!");

        } catch (AppGuardBuilderException e) {
            System.out.println("[ERROR] " + e.getMessage());
            System.exit(1);
        }
    }
}
