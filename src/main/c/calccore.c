/* The calculation core: digit entry, + - x / with chained operations, =, clear, backspace and the
 * three preferences. */
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include "calccore.h"

#define MAX_DIGITS 12

static const int preference_defaults[PREF_COUNT] = { 0, 0, 0 };
static const int preference_choices[PREF_COUNT] = { 3, 2, 2 };
static int preferences[PREF_COUNT] = { 0, 0, 0 };

static char entry[MAX_DIGITS + 3]; /* the number being keyed in */
static int entering;               /* entry holds the number on display */
static double accumulator;         /* the result so far */
static int pending;                /* the operator key waiting for its second operand, or 0 */
static int error;                  /* the last operation failed (division by zero, overflow) */
static char display[64];

static void clear_calculation(void)
{
    entry[0] = '\0';
    entering = 0;
    accumulator = 0;
    pending = 0;
    error = 0;
}

static int digit_count(void)
{
    int count = 0;
    for (const char *p = entry; *p; p++)
        if (*p >= '0' && *p <= '9')
            count++;
    return count;
}

static void key_digit(int digit)
{
    if (!entering) {
        entry[0] = '\0';
        entering = 1;
    }
    if (digit_count() >= MAX_DIGITS)
        return;
    if (strcmp(entry, "0") == 0)
        entry[0] = '\0';
    size_t length = strlen(entry);
    entry[length] = (char)('0' + digit);
    entry[length + 1] = '\0';
}

static void key_point(void)
{
    if (!entering) {
        strcpy(entry, "0");
        entering = 1;
    }
    if (strchr(entry, '.') == NULL)
        strcat(entry, entry[0] ? "." : "0.");
}

static double apply(double left, int operator, double right)
{
    switch (operator) {
    case KEY_ADD: return left + right;
    case KEY_SUBTRACT: return left - right;
    case KEY_MULTIPLY: return left * right;
    case KEY_DIVIDE:
        if (right == 0) {
            error = 1;
            return 0;
        }
        return left / right;
    default: return right;
    }
}

/* Folds the number on display into the accumulator with the pending operator. */
static void evaluate(void)
{
    double operand = entering ? strtod(entry, NULL) : accumulator;
    accumulator = pending ? apply(accumulator, pending, operand) : operand;
    if (!error && (isinf(accumulator) || isnan(accumulator)))
        error = 1;
    entering = 0;
}

static void key_operator(int operator)
{
    if (entering || !pending)
        evaluate();
    pending = operator;
}

static void key_backspace(void)
{
    size_t length = strlen(entry);
    if (!entering || length == 0)
        return;
    entry[length - 1] = '\0';
    if (strcmp(entry, "-") == 0)
        entry[0] = '\0';
}

void core_key_press(int key)
{
    if (key == KEY_CLEAR) {
        clear_calculation();
        return;
    }
    if (error)
        return; /* only clear leaves the error */

    if (key >= KEY_0 && key <= KEY_9)
        key_digit(key - KEY_0);
    else if (key == KEY_POINT)
        key_point();
    else if (key >= KEY_ADD && key <= KEY_DIVIDE)
        key_operator(key);
    else if (key == KEY_EQUALS) {
        evaluate();
        pending = 0;
    } else if (key == KEY_BACKSPACE)
        key_backspace();
}

const char *core_main_display(void)
{
    if (error)
        return "Error";
    if (entering)
        return entry[0] ? entry : "0";

    snprintf(display, sizeof display, "%.*g", MAX_DIGITS, accumulator);
    if (strcmp(display, "-0") == 0)
        strcpy(display, "0");
    return display;
}

const char *core_main_annunciators(void)
{
    switch (pending) {
    case KEY_ADD: return "+";
    case KEY_SUBTRACT: return "-";
    case KEY_MULTIPLY: return "x";
    case KEY_DIVIDE: return "/";
    default: return "";
    }
}

const char *core_top_annunciators(void)
{
    static const char *code_years[] = { "2018", "2021", "2024" };
    static char text[32];
    snprintf(text, sizeof text, "%s  %s  %s", code_years[preferences[PREF_CODE_YEAR]],
             preferences[PREF_FAHRENHEIT_CELSIUS] ? "C" : "F",
             preferences[PREF_LINEAR_METRIC] ? "METRIC" : "FT-IN");
    return text;
}

int core_read_preference(int id)
{
    return (id >= 0 && id < PREF_COUNT) ? preferences[id] : -1;
}

void core_write_preference(int id, int value)
{
    if (id >= 0 && id < PREF_COUNT && value >= 0 && value < preference_choices[id])
        preferences[id] = value;
}

void core_total_reset(void)
{
    memcpy(preferences, preference_defaults, sizeof preferences);
    clear_calculation();
}
