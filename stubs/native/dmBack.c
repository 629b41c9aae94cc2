/*
 * Stand-in for the server's native backup library libdmBack.so, called through JNI by
 * com.dm.jconsole.backup.BackupDLL. A small working substitute written from the Java callers:
 * not the real library.
 *
 * dm.ini:     `KEY = value` lines ('#' comments); CTL_PATH1 names the control-file folder.
 * dm_db.ctl:  `<DBNAME> <absolute data file path>` a line ('#' comments); a database with several
 *             files has several lines; database order = order of first appearance.
 * dm_bak.ctl: the backup catalogue kept here. '#' lines are kept; other lines are tab-separated:
 *             `SET db name file` (creation order), `BAKDIR db folder`.
 *             Default folders: the parent of CTL_PATH1 + "/bak" and, for archives, + "/arch".
 * Backup set: one file, a text header then the raw data:
 *             DMBAKSET 1, db=, name=, desc=, type=0 full|1 incremental,
 *             time=YYYY-MM-DD HH:MM:SS, base=, files=<n>, then n manifest lines
 *             `path<TAB>size<TAB>sec.nsec<TAB>1 if included|0`, then `data` and the bytes of
 *             each included file, concatenated in manifest order. A full set includes every
 *             file; an incremental one (base = the database's latest set) only the files whose
 *             size or mtime differ from the base's manifest.
 * State is global and not locked: the Java callers make one call at a time (the long calls run
 * in a worker behind a modal dialog whose controls are disabled).
 */
#define _GNU_SOURCE
#include <jni.h>
#include <errno.h>
#include <limits.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

#define JF(n) JNIEXPORT jint JNICALL Java_com_dm_jconsole_backup_BackupDLL_##n
#define JV(n) JNIEXPORT void JNICALL Java_com_dm_jconsole_backup_BackupDLL_##n
#define MAGIC "DMBAKSET 1"
#define NAMELEN 256                                   /* database and set names */
#define DESCLEN 1024
#define LINELEN (PATH_MAX + 128)                      /* longest text line read */

enum { E_SET, E_BAKDIR, E_ARCHDIR };                 /* E_ARCHDIR: no catalogue line */
static const char *kw[] = { "SET", "BAKDIR" };

typedef struct { char db[NAMELEN], path[PATH_MAX]; } DFile;     /* a dm_db.ctl line */
typedef struct {                                      /* a catalogue line */
    int kind;
    char db[NAMELEN], a[PATH_MAX], b[PATH_MAX];       /* a: set name or folder, b: set file */
} Ent;
typedef struct {                                      /* manifest line */
    char path[PATH_MAX], dest[PATH_MAX];              /* dest: restore destination */
    long long size, sec, off;                         /* off: offset in the data, if included */
    long nsec;
    int inc;
} MFile;
typedef struct {                                      /* set header */
    char db[NAMELEN], name[NAMELEN], desc[DESCLEN], time[64], base[NAMELEN];
    int type, nfiles;
    MFile *f;
    long data_off;
} Hdr;

static char ctl_dir[PATH_MAX];                        /* empty until initialised */
static DFile *dfiles;
static int ndfiles, ndbs;
static char *comments;                                /* kept '#' lines of dm_bak.ctl */
static Ent *ents;
static int nents;
static struct {                                       /* the restore session */
    int ready, nfiles;                                /* nfiles: the included files */
    char set[PATH_MAX];
    Hdr h;
} res;

/* ---------- helpers ---------- */

static int cpy(char *dst, const char *src, size_t size)        /* 1 if src fits */
{
    size_t n = strlen(src);
    if (n >= size)
        return 0;
    memcpy(dst, src, n + 1);
    return 1;
}

/* One line without its end; 0 at end of file or if longer than the buffer. */
static int rdline(FILE *f, char *buf, size_t size)
{
    if (!fgets(buf, (int)size, f))
        return 0;
    size_t n = strlen(buf);
    if (n && buf[n - 1] == '\n')
        buf[--n] = 0;
    else if (!feof(f))
        return 0;
    if (n && buf[n - 1] == '\r')
        buf[--n] = 0;
    return 1;
}

static int is_dir(const char *p)
{
    struct stat st;
    return stat(p, &st) == 0 && S_ISDIR(st.st_mode);
}

static int parse_int(const char *s, long long *v)
{
    char *end;
    errno = 0;
    *v = strtoll(s, &end, 10);
    return *s && !*end && !errno;
}

/* Java byte[] + length -> C string up to the first NUL; 0 if it doesn't fit in buf. */
static int jcpy(JNIEnv *env, jbyteArray a, jint len, char *buf, size_t size)
{
    jint n = a ? (*env)->GetArrayLength(env, a) : 0;
    if (len < 0 || len > n)
        len = n;
    size_t k = (size_t)len < size - 1 ? (size_t)len : size - 1;
    if (k)
        (*env)->GetByteArrayRegion(env, a, 0, (jsize)k, (jbyte *)buf);
    buf[k] = 0;
    return strlen(buf) < k || (size_t)len == k;
}

/* Into a BackupData: bytes = a new byte[] holding exactly s. */
static void set_bytes(JNIEnv *env, jobject o, const char *s)
{
    jsize n = (jsize)strlen(s);
    jbyteArray a = (*env)->NewByteArray(env, n);
    jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), "bytes", "[B");
    if (!a || !f)
        return;
    (*env)->SetByteArrayRegion(env, a, 0, n, (const jbyte *)s);
    (*env)->SetObjectField(env, o, f, a);
}

static void set_value(JNIEnv *env, jobject o, int v)
{
    jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), "value", "I");
    if (f)
        (*env)->SetIntField(env, o, f, v);
}

/* Into a byte[] buffer: at most length-1 bytes, the rest zeroed. */
static void put_buf(JNIEnv *env, jbyteArray a, const char *s)
{
    jsize n = a ? (*env)->GetArrayLength(env, a) : 0;
    char *buf = n > 0 ? calloc((size_t)n, 1) : NULL;
    if (!buf)
        return;
    strncpy(buf, s, (size_t)n - 1);
    (*env)->SetByteArrayRegion(env, a, 0, n, (const jbyte *)buf);
    free(buf);
}

static int mkdirs(const char *dir)
{
    char buf[PATH_MAX];
    if (dir[0] != '/' || !cpy(buf, dir, sizeof buf))
        return 0;
    for (char *p = strchr(buf + 1, '/'); p; p = strchr(p + 1, '/')) {
        *p = 0;
        if (mkdir(buf, 0755) != 0 && errno != EEXIST)
            return 0;
        *p = '/';
    }
    return (mkdir(buf, 0755) == 0 || errno == EEXIST) && is_dir(dir);
}

/* ---------- databases ---------- */

static const char *db_nth(int i)                     /* order of first appearance */
{
    for (int k = 0; k < ndfiles; k++) {
        int first = 1;
        for (int j = 0; j < k && first; j++)
            first = strcmp(dfiles[j].db, dfiles[k].db) != 0;
        if (first && i-- == 0)
            return dfiles[k].db;
    }
    return NULL;
}

static int db_known(const char *db)
{
    for (int k = 0; k < ndfiles; k++)
        if (strcmp(dfiles[k].db, db) == 0)
            return 1;
    return 0;
}

static int db_load(const char *path)
{
    char line[LINELEN];
    FILE *f = fopen(path, "r");
    if (!f)
        return 0;
    while (rdline(f, line, sizeof line)) {
        char *sp = strchr(line, ' ');
        DFile *d = realloc(dfiles, (size_t)(ndfiles + 1) * sizeof *d);
        if (!d)
            break;
        dfiles = d;
        if (line[0] == '#' || !sp || sp == line || !sp[1])
            continue;
        *sp = 0;
        if (cpy(d[ndfiles].db, line, NAMELEN) && cpy(d[ndfiles].path, sp + 1, PATH_MAX))
            ndfiles++;
    }
    fclose(f);
    return 1;
}

/* ---------- catalogue ---------- */

static int ent_add(int kind, const char *db, const char *a, const char *b)
{
    Ent *e = realloc(ents, (size_t)(nents + 1) * sizeof *e);
    if (!e)
        return 0;
    ents = e;
    e += nents;
    e->kind = kind;
    if (!cpy(e->db, db, NAMELEN) || !cpy(e->a, a, PATH_MAX) || !cpy(e->b, b, PATH_MAX))
        return 0;
    nents++;
    return 1;
}

static void ent_del(int i)
{
    memmove(&ents[i], &ents[i + 1], (size_t)(nents - i - 1) * sizeof *ents);
    nents--;
}

/* Read dm_bak.ctl. 1 ok (a missing file is empty if missing_ok); 0 keeps the old state. */
static int cat_load(int missing_ok)
{
    char path[PATH_MAX + 16], line[LINELEN];
    size_t clen = 0;
    snprintf(path, sizeof path, "%s/dm_bak.ctl", ctl_dir);
    FILE *f = ctl_dir[0] ? fopen(path, "r") : NULL;
    if (!f && (!ctl_dir[0] || !missing_ok || errno != ENOENT))
        return 0;
    free(comments);
    free(ents);
    comments = NULL;
    ents = NULL;
    nents = 0;
    while (f && rdline(f, line, sizeof line)) {
        char *fld[4] = { 0 }, *p = line;
        int n = 0;
        if (line[0] == '#') {
            char *c = realloc(comments, clen + strlen(line) + 2);
            if (c) {
                comments = c;
                clen += (size_t)sprintf(c + clen, "%s\n", line);
            }
            continue;
        }
        while (p && n < 4) {                          /* the last field keeps the rest */
            fld[n++] = p;
            if ((p = n < 4 ? strchr(p, '\t') : NULL))
                *p++ = 0;
        }
        for (int k = E_SET; k <= E_BAKDIR; k++)
            if (strcmp(fld[0], kw[k]) == 0 && n == (k == E_SET ? 4 : 3))
                ent_add(k, fld[1], fld[2], k == E_SET ? fld[3] : "");
    }
    if (f)
        fclose(f);
    return 1;
}

/* Write the catalogue through a temporary file; on failure re-read it to undo the change. */
static int cat_commit(void)
{
    char path[PATH_MAX + 16], tmp[PATH_MAX + 16];
    snprintf(path, sizeof path, "%s/dm_bak.ctl", ctl_dir);
    snprintf(tmp, sizeof tmp, "%s/dm_bak.ctl.tmp", ctl_dir);
    FILE *f = fopen(tmp, "w");
    if (f) {
        fputs(comments ? comments : "", f);
        for (int i = 0; i < nents; i++)
            fprintf(f, "%s\t%s\t%s%s%s\n", kw[ents[i].kind], ents[i].db, ents[i].a,
                    ents[i].kind == E_SET ? "\t" : "", ents[i].b);
        int bad = ferror(f);
        if (fclose(f) == 0 && !bad && rename(tmp, path) == 0)
            return 1;
        unlink(tmp);
    }
    cat_load(1);
    return 0;
}

/* The i-th live SET entry of db (its file still exists), or NULL. */
static Ent *set_nth(const char *db, int i)
{
    for (int k = 0; k < nents; k++)
        if (ents[k].kind == E_SET && strcmp(ents[k].db, db) == 0 && access(ents[k].b, F_OK) == 0
            && i-- == 0)
            return &ents[k];
    return NULL;
}

static int set_count(const char *db)
{
    int n = 0;
    while (set_nth(db, n))
        n++;
    return n;
}

static Ent *set_by_name(const char *db, const char *name)
{
    Ent *e;
    for (int i = 0; (e = set_nth(db, i)); i++)
        if (strcasecmp(e->a, name) == 0)
            return e;
    return NULL;
}

/* The db's BAKDIR folder, else parent of CTL_PATH1 + "/bak"; for archives always + "/arch". */
static void dir_get(const char *db, int kind, char *out, size_t size)
{
    for (int i = 0; kind == E_BAKDIR && i < nents; i++)
        if (ents[i].kind == kind && strcmp(ents[i].db, db) == 0) {
            snprintf(out, size, "%s", ents[i].a);
            return;
        }
    int n = (int)(strrchr(ctl_dir, '/') - ctl_dir);
    snprintf(out, size, "%.*s/%s", n, ctl_dir, kind == E_BAKDIR ? "bak" : "arch");
}

/* ---------- set header ---------- */

static int hdr_val(FILE *f, const char *key, char *out, size_t size)
{
    char line[LINELEN];
    size_t k = strlen(key);
    return rdline(f, line, sizeof line) && strncmp(line, key, k) == 0 && line[k] == '='
           && cpy(out, line + k + 1, size);
}

static int hdr_int(FILE *f, const char *key, long long lo, long long hi, int *out)
{
    char s[32];
    long long v;
    if (!hdr_val(f, key, s, sizeof s) || !parse_int(s, &v) || v < lo || v > hi)
        return 0;
    *out = (int)v;
    return 1;
}

/* Manifest line `path \t size \t sec.nsec \t inc`, split from the right. */
static int parse_mfile(char *line, MFile *m)
{
    char *t[3], *dot;
    long long ns;
    for (int i = 2; i >= 0; i--) {
        if (!(t[i] = strrchr(line, '\t')))
            return 0;
        *t[i]++ = 0;
    }
    if (!line[0] || !(dot = strchr(t[1], '.')))
        return 0;
    *dot = 0;
    if (!parse_int(t[0], &m->size) || !parse_int(t[1], &m->sec) || !parse_int(dot + 1, &ns)
        || m->size < 0 || ns < 0 || ns > 999999999 || (strcmp(t[2], "0") && strcmp(t[2], "1")))
        return 0;
    m->nsec = (long)ns;
    m->inc = t[2][0] == '1';
    return cpy(m->path, line, PATH_MAX) && cpy(m->dest, line, PATH_MAX);
}

/* Read a set file's header: 1 ok, 0 can't open, -1 not a set or malformed. */
static int hdr_read(const char *path, Hdr *h)
{
    char line[LINELEN];
    int ok = 0, n = 0;
    long long off = 0;
    memset(h, 0, sizeof *h);
    FILE *f = fopen(path, "r");
    if (!f)
        return 0;
    if (rdline(f, line, sizeof line) && strcmp(line, MAGIC) == 0
        && hdr_val(f, "db", h->db, NAMELEN) && hdr_val(f, "name", h->name, NAMELEN)
        && hdr_val(f, "desc", h->desc, DESCLEN) && hdr_int(f, "type", 0, 1, &h->type)
        && hdr_val(f, "time", h->time, 64)
        && hdr_val(f, "base", h->base, NAMELEN) && hdr_int(f, "files", 0, 100000, &n)
        && (n == 0 || (h->f = calloc((size_t)n, sizeof *h->f)))) {
        for (ok = 1; ok && h->nfiles < n; h->nfiles++) {
            MFile *m = &h->f[h->nfiles];
            ok = rdline(f, line, sizeof line) && parse_mfile(line, m);
            m->off = off;
            off += m->inc ? m->size : 0;
        }
        ok = ok && rdline(f, line, sizeof line) && strcmp(line, "data") == 0 && h->db[0]
             && h->name[0] && (h->data_off = ftell(f)) > 0;
    }
    fclose(f);
    if (!ok) {
        free(h->f);
        memset(h, 0, sizeof *h);
    }
    return ok ? 1 : -1;
}

/* ---------- backup ---------- */

/* Copy n bytes; 0 on failure, with *rd_err set when the read side failed. */
static int copy_bytes(FILE *in, FILE *out, long long n, int *rd_err)
{
    char buf[32768];
    while (n > 0) {
        size_t want = n > (long long)sizeof buf ? sizeof buf : (size_t)n;
        if (fread(buf, 1, want, in) != want) {
            *rd_err = 1;
            return 0;
        }
        if (fwrite(buf, 1, want, out) != want)
            return 0;
        n -= (long long)want;
    }
    return 1;
}

/* Checks in the order and with the codes BackupWizardDlg maps to messages. */
static int bak_exec(const char *db, const char *name, const char *desc, int type, const char *path)
{
    char parent[PATH_MAX], when[32];
    const char *sl = strrchr(path, '/');
    Hdr base = { 0 };
    MFile *m = NULL;
    struct stat st;
    FILE *out = NULL;
    int rc = 1, made = 0, n = 0, rd_err = 0;

    if (!name[0] || strlen(name) > 128 || strpbrk(name, "\t\r\n") || (type != 0 && type != 1)
        || !db_known(db))
        return -12;
    if (set_by_name(db, name))
        return -14;
    if (path[0] != '/' || !sl[1] || strpbrk(path, "\t\r\n") || is_dir(path))
        return -17;
    snprintf(parent, sizeof parent, "%.*s", sl == path ? 1 : (int)(sl - path), path);
    if (!is_dir(parent))
        return -17;
    if (lstat(path, &st) == 0)
        return -13;
    if (type == 1 && set_count(db) == 0)
        return -15;
    if (type == 1 && hdr_read(set_nth(db, set_count(db) - 1)->b, &base) != 1)
        return -4;

    /* manifest: every data file of db; an incremental set includes the changed ones */
    if (!(m = calloc((size_t)ndfiles + 1, sizeof *m)))
        rc = -6;
    for (int k = 0; rc == 1 && k < ndfiles; k++) {
        if (strcmp(dfiles[k].db, db))
            continue;
        MFile *f = &m[n++];
        if (stat(dfiles[k].path, &st) != 0 || !S_ISREG(st.st_mode)) {
            rc = -11;
            break;
        }
        strcpy(f->path, dfiles[k].path);
        f->size = st.st_size;
        f->sec = st.st_mtim.tv_sec;
        f->nsec = st.st_mtim.tv_nsec;
        f->inc = 1;
        for (int i = 0; type == 1 && i < base.nfiles; i++)
            if (strcmp(base.f[i].path, f->path) == 0)
                f->inc = base.f[i].size != f->size || base.f[i].sec != f->sec
                         || base.f[i].nsec != f->nsec;
        if (f->inc && access(f->path, R_OK) != 0)
            rc = -11;
    }
    if (rc != 1)
        goto out;

    if (!(out = fopen(path, "wbx"))) {                /* x: never replace a file */
        rc = errno == EACCES ? -18 : -6;
        goto out;
    }
    made = 1;
    time_t now = time(NULL);
    struct tm tm;
    strftime(when, sizeof when, "%Y-%m-%d %H:%M:%S", localtime_r(&now, &tm));
    fprintf(out, MAGIC "\ndb=%s\nname=%s\ndesc=", db, name);
    for (const char *p = desc; *p; p++)               /* keep the description on one line */
        fputc(*p == '\r' || *p == '\n' ? ' ' : *p, out);
    fprintf(out, "\ntype=%d\ntime=%s\nbase=%s\nfiles=%d\n", type, when, type ? base.name : "",
            n);
    for (int i = 0; i < n; i++)
        fprintf(out, "%s\t%lld\t%lld.%09ld\t%d\n", m[i].path, m[i].size, m[i].sec, m[i].nsec,
                m[i].inc);
    fputs("data\n", out);
    for (int i = 0; i < n && rc == 1; i++) {
        FILE *in = m[i].inc ? fopen(m[i].path, "rb") : NULL;
        if (m[i].inc && !in)
            rc = -11;
        else if (in && !copy_bytes(in, out, m[i].size, &rd_err))
            rc = rd_err ? -11 : -6;
        if (in)
            fclose(in);
    }
    int bad = ferror(out);
    if ((fclose(out) != 0 || bad) && rc == 1)
        rc = -6;
    if (rc != 1)
        goto out;

    /* catalogue: drop stale entries with this name or this file, then append the set */
    for (int i = nents - 1; i >= 0; i--) {
        Ent *e = &ents[i];
        int same = strcmp(e->db, db) == 0 && strcasecmp(e->a, name) == 0;
        if (e->kind == E_SET && (same || strcmp(e->b, path) == 0))
            ent_del(i);
    }
    if (!ent_add(E_SET, db, name, path) || !cat_commit())
        rc = -16;
out:
    if (rc != 1 && made)
        unlink(path);
    free(base.f);
    free(m);
    return rc;
}

/* ---------- restore session ---------- */

static void res_free(void)
{
    free(res.h.f);
    memset(&res, 0, sizeof res);
}

static MFile *res_file(int i)                         /* i-th included file */
{
    for (int k = 0; res.ready && k < res.h.nfiles; k++)
        if (res.h.f[k].inc && i-- == 0)
            return &res.h.f[k];
    return NULL;
}

static int res_prepare(const char *path)
{
    int r = hdr_read(path, &res.h);
    if (r != 1)
        return r == 0 ? -6 : -10;
    if (!db_known(res.h.db) || !cpy(res.set, path, PATH_MAX)) {
        res_free();
        return -1;
    }
    for (int i = 0; i < res.h.nfiles; i++)
        res.nfiles += res.h.f[i].inc;
    res.ready = 1;
    return 1;
}

static int res_exec(void)
{
    struct stat st;
    long long total = 0;
    int rc = 1, rd_err = 0;
    MFile *m;
    if (!res.ready)
        return 0;
    FILE *in = fopen(res.set, "rb");
    if (!in)
        return -6;
    for (int i = 0; (m = res_file(i)); i++)
        total += m->size;
    if (fstat(fileno(in), &st) != 0 || st.st_size != res.h.data_off + total)
        rc = -10;
    for (int i = 0; rc == 1 && (m = res_file(i)); i++) {
        FILE *out = fopen(m->dest, "wb");
        if (!out)
            rc = -7;
        else if (fseek(in, res.h.data_off + (long)m->off, SEEK_SET) != 0)
            rc = -10;
        else if (!copy_bytes(in, out, m->size, &rd_err))
            rc = rd_err ? -10 : -7;
        if (out && fclose(out) != 0 && rc == 1)
            rc = -7;
    }
    fclose(in);
    return rc;
}

/* ---------- init / destroy ---------- */

static void sys_free(void)
{
    res_free();
    free(comments);
    free(ents);
    free(dfiles);
    comments = NULL;
    ents = NULL;
    dfiles = NULL;
    nents = ndfiles = ndbs = 0;
    ctl_dir[0] = 0;
}

static int sys_init(const char *ini)
{
    char line[LINELEN], val[LINELEN], path[PATH_MAX + 16];
    FILE *f = fopen(ini, "r");
    sys_free();
    if (!f)
        return 0;
    while (!ctl_dir[0] && rdline(f, line, sizeof line))
        if (sscanf(line, " CTL_PATH1 = %[^#\n]", val) == 1 && val[0] == '/') {
            for (size_t n = strlen(val); n > 1 && strchr(" \t/", val[n - 1]);)
                val[--n] = 0;                         /* trailing blanks and slashes */
            cpy(ctl_dir, val, PATH_MAX);
        }
    fclose(f);
    snprintf(path, sizeof path, "%s/dm_db.ctl", ctl_dir);
    if (!ctl_dir[0] || !db_load(path)) {
        sys_free();
        return 0;
    }
    while (db_nth(ndbs))
        ndbs++;
    cat_load(1);
    return 1;
}

/* ---------- JNI entry points ---------- */

JF(dll_1sys_1init)(JNIEnv *env, jclass c, jbyteArray ini, jint len)
{
    char p[PATH_MAX];
    return jcpy(env, ini, len, p, sizeof p) ? sys_init(p) : 0;
}

JV(dll_1sys_1destroy)(JNIEnv *env, jclass c)
{
    sys_free();
}

JV(dll_1backupdata)(JNIEnv *env, jclass c, jobject data)
{
    set_value(env, data, ndbs);
}

JF(dll_1bak_1get_1db_1num)(JNIEnv *env, jclass c)
{
    return ndbs;
}

JF(dll_1bak_1get_1nth_1db_1name)(JNIEnv *env, jclass c, jint i, jobject out)
{
    const char *name = i >= 0 ? db_nth(i) : NULL;
    if (name)
        set_bytes(env, out, name);
    return name != NULL;
}

JF(dll_1bak_1refresh)(JNIEnv *env, jclass c)
{
    return cat_load(0);
}

JF(dll_1bak_1get_1num)(JNIEnv *env, jclass c, jbyteArray db, jint len)
{
    char d[NAMELEN];
    return jcpy(env, db, len, d, sizeof d) ? set_count(d) : 0;
}

JF(dll_1bak_1db_1has_1backup)(JNIEnv *env, jclass c, jbyteArray db, jint len)
{
    return Java_com_dm_jconsole_backup_BackupDLL_dll_1bak_1get_1num(env, c, db, len);
}

JF(dll_1bak_1get_1by_1id)(JNIEnv *env, jclass c, jint i, jbyteArray db, jint len, jobject out)
{
    char d[NAMELEN];
    Ent *e = i >= 0 && jcpy(env, db, len, d, sizeof d) ? set_nth(d, i) : NULL;
    if (e)
        set_bytes(env, out, e->b);
    return e != NULL;
}

/* The caller passes the set name first, then the database. */
JF(dll_1bak_1get_1by_1name)(JNIEnv *env, jclass c, jbyteArray name, jint nlen, jbyteArray db,
                            jint dlen, jobject out)
{
    char n[NAMELEN], d[NAMELEN];
    Ent *e = jcpy(env, name, nlen, n, sizeof n) && jcpy(env, db, dlen, d, sizeof d)
             ? set_by_name(d, n) : NULL;
    if (e)
        set_bytes(env, out, e->b);
    return e != NULL;
}

/* Set name first, then the database: drop the SET line and delete the set file. */
JF(dll_1bak_1del)(JNIEnv *env, jclass c, jbyteArray name, jint nlen, jbyteArray db, jint dlen)
{
    char n[NAMELEN], d[NAMELEN];
    int found = 0;
    if (!jcpy(env, name, nlen, n, sizeof n) || !jcpy(env, db, dlen, d, sizeof d))
        return 0;
    for (int i = nents - 1; i >= 0; i--)
        if (ents[i].kind == E_SET && strcmp(ents[i].db, d) == 0 && strcasecmp(ents[i].a, n) == 0) {
            unlink(ents[i].b);
            ent_del(i);
            found = 1;
        }
    if (found)
        cat_commit();
    return found;
}

JF(dll_1bak_1info_1get)(JNIEnv *env, jclass c, jbyteArray path, jint len, jbyteArray db,
                        jbyteArray name, jbyteArray desc, jobject type, jobject level,
                        jbyteArray time, jbyteArray base)
{
    char p[PATH_MAX];
    Hdr h;
    if (!jcpy(env, path, len, p, sizeof p) || hdr_read(p, &h) != 1)
        return 0;
    put_buf(env, db, h.db);
    put_buf(env, name, h.name);
    put_buf(env, desc, h.desc);
    put_buf(env, time, h.time);
    put_buf(env, base, h.base);
    set_value(env, type, h.type);
    free(h.f);
    return 1;
}

/* The caller passes database, set name, description, type, path. */
JF(dll_1bak_1exec)(JNIEnv *env, jclass c, jbyteArray db, jint dlen, jbyteArray name, jint nlen,
                   jbyteArray desc, jint slen, jint type, jbyteArray path, jint plen)
{
    char d[NAMELEN], n[NAMELEN], s[DESCLEN], p[PATH_MAX];
    jcpy(env, desc, slen, s, sizeof s);               /* a long description is cut */
    if (!jcpy(env, db, dlen, d, sizeof d) || !jcpy(env, name, nlen, n, sizeof n))
        return -12;
    return jcpy(env, path, plen, p, sizeof p) ? bak_exec(d, n, s, type, p) : -17;
}

static int dir_get_j(JNIEnv *env, jbyteArray db, jint len, jobject out, int kind)
{
    char d[NAMELEN], dir[PATH_MAX + 8];
    if (!jcpy(env, db, len, d, sizeof d) || !db_known(d))
        return 0;
    dir_get(d, kind, dir, sizeof dir);
    set_bytes(env, out, dir);
    return 1;
}

JF(dll_1bak_1dir_1get)(JNIEnv *env, jclass c, jbyteArray db, jint len, jobject out)
{
    return dir_get_j(env, db, len, out, E_BAKDIR);
}

JF(dll_1arch_1dir_1get)(JNIEnv *env, jclass c, jbyteArray db, jint len, jobject out)
{
    return dir_get_j(env, db, len, out, E_ARCHDIR);
}

JF(dll_1bak_1dir_1set)(JNIEnv *env, jclass c, jbyteArray db, jint len, jbyteArray dir, jint dlen)
{
    char d[NAMELEN], p[PATH_MAX];
    if (!jcpy(env, db, len, d, sizeof d) || !jcpy(env, dir, dlen, p, sizeof p)
        || strpbrk(p, "\t\r\n") || !db_known(d) || !mkdirs(p))
        return 0;
    for (size_t n = strlen(p); n > 1 && p[n - 1] == '/';)
        p[--n] = 0;
    for (int i = nents - 1; i >= 0; i--)
        if (ents[i].kind == E_BAKDIR && strcmp(ents[i].db, d) == 0)
            ent_del(i);
    return ent_add(E_BAKDIR, d, p, "") && cat_commit();
}

JF(dll_1res_1prepare)(JNIEnv *env, jclass c, jbyteArray path, jint len)
{
    char p[PATH_MAX];
    res_free();
    return jcpy(env, path, len, p, sizeof p) ? res_prepare(p) : -6;
}

JV(dll_1res_1release)(JNIEnv *env, jclass c)
{
    res_free();
}

JF(dll_1res_1get_1file_1num)(JNIEnv *env, jclass c)
{
    return res.nfiles;
}

JF(dll_1res_1get_1file_1path)(JNIEnv *env, jclass c, jint i, jobject out)
{
    MFile *m = res_file(i);
    if (m)
        set_bytes(env, out, m->dest);
    return m != NULL;
}

JF(dll_1res_1set_1file_1path)(JNIEnv *env, jclass c, jint i, jbyteArray path, jint len)
{
    char p[PATH_MAX];
    MFile *m = res_file(i);
    if (!m || !jcpy(env, path, len, p, sizeof p) || !p[0])
        return 0;
    strcpy(m->dest, p);
    return 1;
}

JF(dll_1res_1set_1arch_1num)(JNIEnv *env, jclass c, jint num)
{
    return 1;
}

/* Archive folders are only checked: this stand-in has no logs to apply. */
JF(dll_1res_1set_1arch_1path)(JNIEnv *env, jclass c, jint i, jbyteArray path, jint len)
{
    char p[PATH_MAX];
    return jcpy(env, path, len, p, sizeof p) && is_dir(p);
}

JF(dll_1res_1set_1clear_1rlog_1flag)(JNIEnv *env, jclass c, jint mode)
{
    return 1;
}

JF(dll_1res_1exec)(JNIEnv *env, jclass c)
{
    return res_exec();
}
