#!/usr/bin/env python3
"""The resource step of the build, called by android-resources.sh.

1. Mirrors src/main/java less the pom's exclude list into target/app-src, the compilers' source root.
2. Copies each AAR's res into target/res-lib, mended where Debian's aapt (v1, framework of API 29)
   can't read it, and the app's res into target/res-app with a public.xml that pins the ids of the
   hand-written com/daldeno/R.java.
3. Runs aapt once: the app's res first, the libraries' as overlays, into target/resources.apk, and
   moves the anim type to the type id R.java gives it (below).
4. Fails when a resource of the app got another id than R.java gives it.
5. Writes one R class per library package from its R.txt, with the ids of the merged table, and
   compiles them into target/classes.
6. Writes the class-path file Robolectric reads to find the manifest and resources.apk.
"""
import os
import re
import shutil
import struct
import subprocess
import sys
import zipfile

root, target, android_all, excludes = sys.argv[1:5]
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
APP_R = os.path.join(root, "src/main/java/com/daldeno/R.java")
MANIFEST = os.path.join(root, "src/main/AndroidManifest.xml")
# aapt v1 insists that type 0x01 be attr ("First type is not attr!"), while R.java has anim there, as
# aapt2 numbers types. So the app's anims are pinned to the free type id STAGED, and the two type ids
# are swapped afterwards in the built table, its compiled XML files and R.txt.
STAGED = 0x02
# Resource types whose entries are whole files; the rest are declared in values/*.xml.
FILE_TYPES = {"anim", "animator", "color", "drawable", "font", "interpolator", "layout", "menu",
              "mipmap", "raw", "transition", "xml"}


def swap_type(value):
    if value >> 24 == 0x7f and (value >> 16) & 0xff in (1, STAGED):
        return value ^ ((1 ^ STAGED) << 16)
    return value


def log(message):
    print("[android-res] " + message, flush=True)


def read(path):
    with open(path, encoding="utf-8") as f:
        return f.read()


def write(path, text):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "w", encoding="utf-8") as f:
        f.write(text)


def mirror_sources():
    src = os.path.join(root, "src/main/java")
    out = os.path.join(target, "app-src")
    skip = set(excludes.split())
    shutil.rmtree(out, ignore_errors=True)
    seen = set()
    for folder, _, files in os.walk(src):
        for name in files:
            rel = os.path.relpath(os.path.join(folder, name), src)
            seen.add(rel)
            if rel not in skip:
                os.makedirs(os.path.join(out, os.path.dirname(rel)), exist_ok=True)
                shutil.copy2(os.path.join(folder, name), os.path.join(out, rel))
    stale = sorted(skip - seen)
    if stale:
        sys.exit("[android-res] the pom excludes files that don't exist: " + " ".join(stale))
    log("compiling %d of %d source files (%d excluded)" % (len(seen) - len(skip), len(seen), len(skip)))


def framework_attrs():
    dump = subprocess.run(["aapt", "dump", "resources", FRAMEWORK], capture_output=True, text=True, check=True).stdout
    return set(re.findall(r"spec resource 0x0101\w+ android:attr/(\w+):", dump))


def android_attr_ids():
    """android.R.attr of the android-all jar (API 35): ids for attrs that framework-res lacks."""
    out = subprocess.run(["javap", "-cp", android_all, "-constants", "android.R$attr"],
                         capture_output=True, text=True, check=True).stdout
    return {m.group(1): int(m.group(2)) & 0xffffffff for m in re.finditer(r"int (\w+) = (-?\d+);", out)}


def too_new(folder):
    """Res folders qualified -v30 and up need a newer framework than aapt's."""
    m = re.search(r"-v(\d+)$", folder)
    return m is not None and int(m.group(1)) >= 30


def sanitize_libraries(known):
    libs = []
    macros = {}
    aar_root = os.path.join(target, "aar")
    for aar in sorted(os.listdir(aar_root)):
        res = os.path.join(aar_root, aar, "res")
        if not os.path.isdir(res):
            continue
        libs.append(aar)
        for values in os.listdir(res):
            if values.startswith("values"):
                for name in os.listdir(os.path.join(res, values)):
                    text = read(os.path.join(res, values, name))
                    macros.update(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', text))
    dropped = set()

    def missing(m):
        if m.group(1) in known:
            return m.group(0)
        dropped.add(m.group(1))
        return ""

    def inline(text):
        for _ in range(5):
            text = re.sub(r"@macro/(\w+)", lambda m: macros[m.group(1)].strip(), text)
        return text

    out_root = os.path.join(target, "res-lib")
    shutil.rmtree(out_root, ignore_errors=True)
    for aar in libs:
        res = os.path.join(aar_root, aar, "res")
        for folder in os.listdir(res):
            if too_new(folder):
                continue
            for name in os.listdir(os.path.join(res, folder)):
                src = os.path.join(res, folder, name)
                dest = os.path.join(out_root, aar, folder, name)
                if not name.endswith(".xml"):
                    os.makedirs(os.path.dirname(dest), exist_ok=True)
                    shutil.copy2(src, dest)
                    continue
                text = read(src)
                if folder.startswith("values"):
                    text = re.sub(r"<id\b", '<item type="id"', text).replace("</id>", "</item>")
                    text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", text)
                    text = re.sub(r'<attr\b[^>]*name="android:[^"]*"[^>]*>',
                                  lambda m: re.sub(r'\s+format="[^"]*"', "", m.group(0)), text)
                    text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>',
                                  r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
                    text = re.sub(r'<attr\s+name="android:(\w+)"[^>]*/>', missing, text)
                    text = re.sub(r'<item\s+name="android:(\w+)"[^>]*>.*?</item>', missing, text, flags=re.S)
                else:
                    text = text.replace('"@id/', '"@+id/')
                    text = re.sub(r'\sandroid:(\w+)="[^"]*"',
                                  lambda m: m.group(0) if m.group(1) in known or m.group(1) == "id" else missing(m), text)
                write(dest, inline(text))
    if dropped:
        log("framework attrs newer than aapt's framework, left out: " + " ".join(sorted(dropped)))
    return [os.path.join(out_root, aar) for aar in libs]


def parse_app_r():
    entries = []
    kind = None
    for line in read(APP_R).splitlines():
        m = re.match(r"\s*public static final class (\w+)", line)
        if m:
            kind = m.group(1)
        m = re.match(r"\s*public static int (\w+) = (0x[0-9a-fA-F]+);", line)
        if m:
            entries.append((kind, m.group(1), int(m.group(2), 16)))
    return entries


VALUE_TAGS = {"string": "string", "color": "color", "dimen": "dimen", "style": "style", "bool": "bool",
              "integer": "integer", "array": "array", "string-array": "array", "integer-array": "array"}


def app_resources(res):
    """(type, R name) -> the resource's own name, for what the app's res holds."""
    found = {}
    for folder in os.listdir(res):
        kind = folder.split("-")[0]
        for name in os.listdir(os.path.join(res, folder)):
            if kind in FILE_TYPES:
                found[(kind, name.split(".")[0])] = name.split(".")[0]
            elif kind == "values" and name.endswith(".xml"):
                for tag, attrs in re.findall(r'<([\w-]+)\b([^>]*)>', read(os.path.join(res, folder, name))):
                    rname = re.search(r'\bname="([^"]+)"', attrs)
                    rtype = re.search(r'\btype="(\w+)"', attrs)
                    kind2 = rtype.group(1) if tag == "item" and rtype else VALUE_TAGS.get(tag)
                    if rname and kind2:
                        found[(kind2, rname.group(1).replace(".", "_"))] = rname.group(1)
    return found


def prepare_app_res(entries):
    src = os.path.join(root, "src/main/res")
    out = os.path.join(target, "res-app")
    shutil.rmtree(out, ignore_errors=True)
    if os.path.isdir(src):
        shutil.copytree(src, out)
    os.makedirs(os.path.join(out, "values"), exist_ok=True)
    found = app_resources(out)
    lines = []
    for kind, name, value in entries:
        if kind == "id" and (kind, name) not in found:
            # Declared here unless the app's values do, so that the public entry has a definition
            # (aapt doesn't count an "@+id" of a layout as one).
            lines.append('  <item type="id" name="%s"/>' % name)
            found[(kind, name)] = name
        if (kind, name) in found:
            lines.append('  <public type="%s" name="%s" id="0x%08x"/>' % (kind, found[(kind, name)], swap_type(value)))
    write(os.path.join(out, "values", "zz_public_generated.xml"),
          "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n" + "\n".join(lines) + "\n</resources>\n")
    return out


def parse_r_txt(path):
    """R.txt lines in order: (type, name, value or list of values)."""
    items = []
    for line in read(path).splitlines():
        m = re.match(r"int\[\] styleable (\w+) \{(.*)\}", line)
        if m:
            items.append(("styleable[]", m.group(1), [swap_type(int(v, 16)) for v in re.findall(r"0x\w+", m.group(2))]))
            continue
        m = re.match(r"int (\w+) (\w+) (\S+)", line)
        if m:
            items.append((m.group(1), m.group(2), swap_type(int(m.group(3), 0))))
    return items


def swap_types_in_apk(path):
    """Swaps type ids 0x01 and STAGED in resources.arsc and in every compiled XML file."""
    def chunks(data, start, end):
        while start < end:
            kind, header, size = struct.unpack_from("<HHI", data, start)
            yield start, kind, header, size
            start += size

    def ref(data, at):
        struct.pack_into("<I", data, at, swap_type(struct.unpack_from("<I", data, at)[0]))

    def value(data, at):
        # Res_value: size, res0, dataType, data; references and attributes carry resource ids.
        if data[at + 3] in (0x01, 0x02, 0x07, 0x08):
            ref(data, at + 4)

    def table(data):
        for pkg, kind, header, size in chunks(data, 12, len(data)):
            if kind != 0x0200:
                continue
            pool = pkg + struct.unpack_from("<I", data, pkg + 268)[0]
            offsets = pool + struct.unpack_from("<H", data, pool + 2)[0]
            first, staged = offsets, offsets + 4 * (STAGED - 1)
            data[first:first + 4], data[staged:staged + 4] = data[staged:staged + 4], data[first:first + 4]
            data[pool + 16] &= 0xfe  # the type names are no longer sorted
            for at, kind2, header2, _ in chunks(data, pkg + header, pkg + size):
                if kind2 not in (0x0201, 0x0202):
                    continue
                data[at + 8] = swap_type(0x7f000000 | data[at + 8] << 16) >> 16 & 0xff
                if kind2 == 0x0202:
                    continue
                count, entries = struct.unpack_from("<II", data, at + 12)
                for index in range(count):
                    offset = struct.unpack_from("<I", data, at + header2 + 4 * index)[0]
                    if offset == 0xffffffff:
                        continue
                    entry = at + entries + offset
                    entry_size, flags = struct.unpack_from("<HH", data, entry)
                    if not flags & 0x0001:
                        value(data, entry + entry_size)
                        continue
                    ref(data, entry + 8)
                    item = entry + entry_size
                    for _ in range(struct.unpack_from("<I", data, entry + 12)[0]):
                        ref(data, item)
                        value(data, item + 4)
                        item += 12

    def xml(data):
        for at, kind, header, size in chunks(data, 8, len(data)):
            if kind == 0x0180:
                for item in range(at + header, at + size, 4):
                    ref(data, item)
            elif kind == 0x0102:
                ext = at + header
                start, attr_size, count = struct.unpack_from("<HHH", data, ext + 8)
                for index in range(count):
                    value(data, ext + start + index * attr_size + 12)
            elif kind == 0x0104:
                value(data, at + header + 4)

    temp = path + ".tmp"
    with zipfile.ZipFile(path) as old, zipfile.ZipFile(temp, "w") as new:
        for info in old.infolist():
            data = bytearray(old.read(info.filename))
            if info.filename == "resources.arsc":
                table(data)
            elif info.filename.endswith(".xml") and data[:2] == b"\x03\x00":
                xml(data)
            new.writestr(info, bytes(data))
    os.replace(temp, path)


def check_app_ids(entries, merged):
    wrong = ["%s/%s: R.java 0x%08x, aapt 0x%08x" % (k, n, v, merged[(k, n)])
             for k, n, v in entries if (k, n) in merged and merged[(k, n)] != v]
    if wrong:
        sys.exit("[android-res] app resources whose id differs from R.java:\n  " + "\n  ".join(wrong))
    absent = sum(1 for k, n, _ in entries if (k, n) not in merged)
    log("%d app ids match R.java; %d names of R.java have no resource yet" % (len(entries) - absent, absent))


def library_r_classes(merged, android_ids):
    """One small R.java per library package, from its own R.txt, with the merged table's ids."""
    src_root = os.path.join(target, "lib-r-src")
    shutil.rmtree(src_root, ignore_errors=True)
    aar_root = os.path.join(target, "aar")
    packages = {}
    for aar in sorted(os.listdir(aar_root)):
        r_txt = os.path.join(aar_root, aar, "R.txt")
        manifest = os.path.join(aar_root, aar, "AndroidManifest.xml")
        if not os.path.isfile(r_txt) or os.path.getsize(r_txt) == 0 or not os.path.isfile(manifest):
            continue
        package = re.search(r'package="([^"]+)"', read(manifest)).group(1)
        packages.setdefault(package, []).extend(parse_r_txt(r_txt))
    files = []
    for package, items in packages.items():
        classes = {}
        array = None
        for kind, name, value in items:
            if kind == "styleable[]":
                array = (name, [])
                classes.setdefault("styleable", {})[name] = array[1]
            elif kind == "styleable":
                # A styleable's children follow its array; each names an attr resolved afresh, so
                # an attr left out of aapt's table (android:lStar) still gets its real id.
                attr = name[len(array[0]) + 1:]
                if attr.startswith("android_"):
                    attr_id = android_ids.get(attr[len("android_"):], 0)
                else:
                    attr_id = merged.get(("attr", attr), 0)
                array[1].append((attr_id, name))
            else:
                classes.setdefault(kind, {})[name] = merged.get((kind, name), 0)
        body = []
        for kind in sorted(classes):
            body.append("    public static final class %s {" % kind)
            for name, value in classes[kind].items():
                if kind != "styleable":
                    body.append("        public static int %s = 0x%08x;" % (name, value))
                    continue
                children = sorted(value)
                body.append("        public static int[] %s = {%s};" % (name, ", ".join("0x%08x" % v for v, _ in children)))
                for index, (_, child) in enumerate(children):
                    body.append("        public static int %s = %d;" % (child, index))
            body.append("    }")
        path = os.path.join(src_root, package.replace(".", "/"), "R.java")
        write(path, "package %s;\n\npublic final class R {\n%s\n}\n" % (package, "\n".join(body)))
        files.append(path)
    subprocess.run(["javac", "-nowarn", "-encoding", "UTF-8", "-d", os.path.join(target, "classes")] + files, check=True)
    log("R classes for %d library packages" % len(files))


def main():
    mirror_sources()
    known = framework_attrs()
    libs = sanitize_libraries(known)
    entries = parse_app_r()
    app_res = prepare_app_res(entries)
    gen = os.path.join(target, "aapt-gen")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    command = ["aapt", "package", "-f", "--auto-add-overlay", "--non-constant-id", "-M", MANIFEST,
               "-I", FRAMEWORK, "-S", app_res]
    for lib in libs:
        command += ["-S", lib]
    assets = os.path.join(root, "src/main/assets")
    if os.path.isdir(assets):
        command += ["-A", assets]
    command += ["-F", os.path.join(target, "resources.apk"), "-J", gen, "--output-text-symbols", gen]
    subprocess.run(command, check=True)
    swap_types_in_apk(os.path.join(target, "resources.apk"))
    merged = {(k, n): v for k, n, v in parse_r_txt(os.path.join(gen, "R.txt")) if k != "styleable[]"}
    check_app_ids(entries, merged)
    library_r_classes(merged, android_attr_ids())
    write(os.path.join(target, "test-classes", "com", "android", "tools", "test_config.properties"),
          "android_merged_manifest=%s\nandroid_resource_apk=%s\n" % (MANIFEST, os.path.join(target, "resources.apk")))


main()
