package com.bradania.scout.core

// The wire token is the answer's serialized form.
enum class SurveyAnswer(val wire: String) {
    /**
     * Changing a token changes the serialized form of that answer.
     */
    VERY_DISAPPOINTED("veryDisappointed"),
    SOMEWHAT_DISAPPOINTED("somewhatDisappointed"),
    NOT_DISAPPOINTED("notDisappointed"),
    NO_LONGER_USE("noLongerUse"),
}
