// Stand-in for the Kakao login SDK, which is not served here (see README): only the members the app calls.
package e.c.d.j.c;

import java.util.List;

/**
 * An account's values. Each of email, gender, age range and birthday may need the user's agreement
 * (d(), g(), e(), f()); a value that still needs it reads as null until a scope request grants it.
 */
public class c_2 {
    private final a_2 ageRange;
    private final String birthday;
    private final b_2 gender;
    private boolean needsEmail, needsGender, needsAgeRange, needsBirthday;

    public c_2(a_2 ageRange, String birthday, b_2 gender, boolean needsAgreement) {
        this.ageRange = ageRange;
        this.birthday = birthday;
        this.gender = gender;
        needsEmail = needsGender = needsAgeRange = needsBirthday = needsAgreement;
    }

    public a_2 a() {
        return needsAgeRange ? null : ageRange;
    }

    public String b() {
        return needsBirthday ? null : birthday;
    }

    public b_2 c() {
        return needsGender ? null : gender;
    }

    public boolean d() {
        return needsEmail;
    }

    public boolean e() {
        return needsAgeRange;
    }

    public boolean f() {
        return needsBirthday;
    }

    public boolean g() {
        return needsGender;
    }

    /** The user agrees to the given scopes. */
    public void agree(List<String> scopes) {
        needsEmail &= !scopes.contains("account_email");
        needsGender &= !scopes.contains("gender");
        needsAgeRange &= !scopes.contains("age_range");
        needsBirthday &= !scopes.contains("birthday");
    }
}
