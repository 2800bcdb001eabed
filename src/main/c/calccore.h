/* The calculation core of the trade calculator: key codes, preferences and the core's interface. */
#ifndef CALCCORE_H
#define CALCCORE_H

/* Key codes: the keypad's buttons carry these in their tags (res/layout/main.xml). */
enum {
    KEY_0 = 0x00, /* digits 0x00 to 0x09 */
    KEY_9 = 0x09,
    KEY_POINT = 0x0A,
    KEY_ADD = 0x10,
    KEY_SUBTRACT = 0x11,
    KEY_MULTIPLY = 0x12,
    KEY_DIVIDE = 0x13,
    KEY_EQUALS = 0x14,
    KEY_CLEAR = 0x20,
    KEY_BACKSPACE = 0x27 /* GLOBAL.BKSPC_KEY */
};

/* Preference ids (CalcCorePreferences): code year, Fahrenheit/Celsius, linear/metric. */
enum { PREF_CODE_YEAR = 0, PREF_FAHRENHEIT_CELSIUS = 1, PREF_LINEAR_METRIC = 2, PREF_COUNT = 3 };

void core_key_press(int key);
const char *core_main_display(void);
const char *core_main_annunciators(void);
const char *core_top_annunciators(void);
int core_read_preference(int id);
void core_write_preference(int id, int value);
void core_total_reset(void);

#endif
