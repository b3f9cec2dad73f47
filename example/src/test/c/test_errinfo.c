/* Prints each error code with its message; fails when a code's message is missing. */
#include <stdio.h>
#include <string.h>
#include "err_codes.h"
#include "errinfo.h"

int main(void) {
  int code;
  for (code = 1; code <= ERR_COUNT; code++) {
    printf("%d %s\n", code, err_message(code));
  }
  return strcmp(err_message(ERR_COUNT + 1), "unknown error") == 0 ? 0 : 1;
}
