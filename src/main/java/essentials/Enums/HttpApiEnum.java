/*
 * Result codes and their user-facing messages, grouped by hundreds per area, with lookups from a
 * number or from text that begins with one.
 */
package essentials.Enums;

import java.util.Scanner;

public enum HttpApiEnum {
    OK(100, "Successful."),
    InternalError(101, "Server internal error."),

    ControllerWrongSn(201, "Wrong serial number."),

    UserAlreadyExists(301, "User already exists."),
    UserWrongCredentials(302, "Wrong credentials."),
    UserWrongUserId(303, "Wrong id."),
    UserWrongUserPassword(304, "Wrong password."),

    ProjectNameAlreadyExists(401, "Project with this name already exists."),

    FormulaCompilerError(601, "Compiler error. Correct formula syntax.");

    private final String message;
    private final int number;

    HttpApiEnum(int number, String message) {
        this.number = number;
        this.message = message;
    }

    public int GetNumber() {
        return number;
    }

    public String GetMessage() {
        return message;
    }

    /**
     * Linear search over the constants; an unknown code such as 500 gives null.
     */
    public static HttpApiEnum FindByTypeNumber(int typeId) {
        for (HttpApiEnum e : values()) {
            if (e.GetNumber() == typeId) {
                return e;
            }
        }
        return null;
    }

    /**
     * Scanner reads only the first whitespace-separated token: "302 extra" gives
     * UserWrongCredentials, while "abc" gives null.
     */
    public static HttpApiEnum FindByTypeNumber(String typeId) {

        Scanner sc = new Scanner(typeId);
        if(sc.hasNextInt()) {
            int id = sc.nextInt();
            for (HttpApiEnum e : values()) {
                if (e.GetNumber() == id) {
                    return e;
                }
            }
        }
        return null;
    }

}
