#include "err_codes.h"
#include "errinfo.h"

static const struct { int code; const char *message; } err_table[] = {
#include "err_data.h"
};

const char *err_message(int code) {
  return code >= 1 && code <= ERR_COUNT ? err_table[code - 1].message : "unknown error";
}
